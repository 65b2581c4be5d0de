/*
 * Group field whose value, when a UserConverter resolves it to a RemoteGroup, is replaced at
 * construction by that group's name.
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.jira.cli.converters.UserConverter;
import com.galdalin.jira.cli.objects.RemoteGroup;

/**
 * The FieldGroup class should be returned for group fields.
 *
 */
public class FieldGroup extends FieldAsName {
    protected UserConverter converter;

    public FieldGroup(String name, String value) {
        super(name, value);
    }

    public FieldGroup(String name, String value, UserConverter converter) {
        super(name, value);
        this.converter = converter;
        // Resolution happens only here; setConverter called later does not redo it.
        if (converter != null) {
            RemoteGroup remoteGroup = converter.getRemoteGroup(value);
            if (remoteGroup != null) this.value = remoteGroup.getName();
        }
    }

    public void setConverter(UserConverter converter) { this.converter = converter; }

    /**
     * No converter counts as cloud; otherwise the converter decides.
     */
    public boolean isCloud() { return converter == null || converter.isCloud(); }
}
