package com.galdalin.jira.cli.fields;

/**
 * The project of an issue, sent as {"id": id}.
 */
public class FieldProject extends FieldAsId {

    public FieldProject(String name, String id) {

        super(name, id);

    }
}
