package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Export of configuration as action scripts or specs.
 */
public class ExportHelper extends Helper {

    /**
     * Export formats: an action script of this tool.
     */
    public enum TYPE {
        CLI
    }

    public ExportHelper(BambooClient client) {
        super(client);
    }
}
