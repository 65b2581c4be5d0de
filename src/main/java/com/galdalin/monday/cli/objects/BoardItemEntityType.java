/*
 * Describes the fields of a board's items as the base item fields plus one dynamic field per board
 * column. Lookups try the wrapped base type first and then fall back to the board's columns. An id
 * that carries the JSON postfix resolves to the field named by the id without it, wrapped so that
 * it reports a json type. The column list is fetched once in the constructor and reused for every
 * lookup.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.utils.CollUtils;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.helpers.ColumnService;

import java.util.List;

import org.apache.commons.text.WordUtils;

/**
 * Defines fields of entity of type {@code T} for a board that defines dynamic columns
 */
public class BoardItemEntityType<T extends RemoteItem> implements EntityType<T> {
    private final EntityType<T> wrapped;
    private final List<RemoteColumn> columns;
    private final String typeName;

    public BoardItemEntityType(RemoteBoard board, EntityType<T> baseType, final ColumnService columnService)
        throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Display name such as "items of board Sprint (123)", built from the board name and id.
        this.typeName = "items of board " + board.getName() + " (" + board.getId() + ")";
        // Fetches the board's columns through the column service; any remote or client failure
        // propagates out of the constructor.
        this.columns = board.getColumnList(columnService);
        this.wrapped = baseType;
    }

    @Override
    public String getName() {
        return typeName;
    }

    @Override
    public Class<T> getEntityClass() {
        return wrapped.getEntityClass();
    }

    @Override
    public List<String> getFieldIds() {
        final List<String> staticAccessors = wrapped.getFieldIds();
        final List<String> columnAccessors = CollUtils.mapList(columns, JsonIdEntity::getIdString);
        // Static field ids come first, then the column ids, in the board's column order.
        return CollUtils.concat(staticAccessors, columnAccessors);
    }

    @Override
    public Field<? super T> getField(String id) {
        // Base fields take priority, so a column whose id equals a static field id is shadowed by
        // that static field.
        Field<? super T> f = wrapped.getField(id);
        if (f != null) {
            return f;
        }
        return getColumnAccessor(id);
    }

    private EntityType.Field<? super T> getColumnAccessor(final String id) {
        //column id.json
        if (AbstractJsonEntity.isFieldWithJsonPostfix(id)) {
            // Resolves the name without the postfix through getField, so both base fields and
            // columns can be asked for as JSON.
            EntityType.Field<? super T> field = getField(AbstractJsonEntity.removeJsonFieldPostfix(id));
            return new JsonWrapperField<>(field);
        }

        // column id
        RemoteColumn col = RemoteColumn.findById(id, columns);
        if (col == null) {
            // An unknown column id fails here instead of returning null.
            throw new IllegalStateException("No column with id " + id + " in board ");
        }
        ColumnType columnType;
        try {
            columnType = col.getColumnType();
        } catch (Exceptions.ParameterClientException e) {
            // If the column type cannot be determined, the field falls back to TEXT so that the
            // column can still be read.
            return new ItemDynamicField(id, ColumnType.TEXT, col.getName());
        }
        return new ItemDynamicField(id, columnType, col.getName());
    }

    /**
     * Column-backed field; the raw value is read from the item's column value under the column id,
     * and the type name comes from the column type.
     */
    public static class ItemDynamicField implements EntityType.Field<RemoteItem> {
        private final String id;
        private final ColumnType columnType;
        private final String displayName;

        public ItemDynamicField(String id, ColumnType columnType, String title) {
            this.id = id;
            this.columnType = columnType;
            this.displayName = title;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getType() {
            return columnType.getName();
        }

        @Override
        public Object getRawValue(final RemoteItem item) {
            return item.getRawColumnValue(id);
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isDynamic() {
            return true;
        }
    }

    /**
     * Exposes another field under its postfixed id with type "json", while passing the raw value
     * through unchanged.
     */
    private static class JsonWrapperField<T extends RemoteItem> implements EntityType.Field<T> {
        private final EntityType.Field<? super T> f;

        private JsonWrapperField(Field<? super T> f) {
            this.f = f;
        }

        @Override
        public String getId() {
            return AbstractJsonEntity.addJsonFieldPostfix(f.getId());
        }

        @Override
        public String getDisplayName() {
            // For example, base id "status" gives "Status Json", because every word is
            // capitalized.
            return WordUtils.capitalize(f.getId() + " json");
        }

        @Override
        public String getType() {
            return "json";
        }

        @Override
        public Object getRawValue(T obj) {
            return f.getRawValue(obj);
        }
    }
}
