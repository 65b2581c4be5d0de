/*
 * FieldAsId for project components that uses a ProjectConverter to show component names and to map
 * them back to ids when copying to another target.
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.converters.Converter;
import com.galdalin.jira.cli.converters.ProjectConverter;

/**
 * A FieldComponent is returned for component fields.
 *
 */
public class FieldComponent extends FieldAsId {

    public FieldComponent(String name, Long id) {
        super(name, CliUtils.getString(id));
    }

    public FieldComponent(String name, String id) {
        super(name, id);
    }

    public FieldComponent(String name, Long id, String convertedValue, Converter converter) {
        super(name, CliUtils.getString(id), convertedValue, converter);
    }

    public FieldComponent(String name, String id, String convertedValue, Converter converter) {
        super(name, id, convertedValue, converter);
    }

    @Override
    protected String convert(String id) {
        // Any other converter type leaves the id unchanged.
        return converter instanceof ProjectConverter ? ((ProjectConverter) converter).convertComponentToName(id) : id;
    }

    @Override
    public FieldComponent clone(Converter targetConverter) {
        // getString() yields the component name, or the raw id when there is no converter, and the
        // target converter turns it into its own id; the copy carries no converter.
        return value == null ? this : new FieldComponent(name, targetConverter.convertComponentToId(getString()));
    }

}
