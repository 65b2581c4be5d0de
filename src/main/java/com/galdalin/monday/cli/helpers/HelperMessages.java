/*
 * Builds the user-facing text for entity operations from an entity class's singular and plural
 * names. Messages that mention a parent take their wording from a second HelperMessages built for
 * the parent's own class. That wording comes through reference, which also covers parents without
 * a real id.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class HelperMessages {
    private final String entityName;
    private final String entityNamePlural;

    public HelperMessages(Class<?> entityClass){
        this.entityName = MondayEntity.getEntityName(entityClass);
        this.entityNamePlural = MondayEntity.getEntityNamePlural(entityClass);
    }

    public String entityInfo(){
        return String.format("%s information", entityName);
    }

    public String entityList(int size){
        return String.format("%d %s in list", size, entityNamePlural);
    }

    private String notFound(String name) {
        return String.format("%s %s not found.", entityName, CliUtils.quoteString(name));
    }

    private String notFound(String name, MondayEntity<?> parentItem) {
        return String.format("%s %s not found%s.", entityName, CliUtils.quoteString(name), parentReference(parentItem, " for"));
    }

    /**
     * The parent is named only when one is given and idOrName is not a positive number; "42" gives
     * the plain form, while "Backlog" with a board parent adds " for" plus the board reference.
     */
    public String notFound(@Nullable MondayEntity<?> parentEntity, String idOrName) {
        long id = CliUtils.getLong(idOrName, 0);
        return parentEntity == null || id > 0 ? notFound(idOrName) : notFound(idOrName, parentEntity);
    }

    public String notFoundById(Object id) {
        return String.format("%s with id %s not found.", entityName, id);
    }

    public String added(MondayEntity<?> entity) {
        return String.format("%s %s with id %s added", entityName, CliUtils.quoteString(entity.getName()), entity.getIdString());
    }

    /**
     * An entity with a blank name drops the quoted name and is identified by id alone.
     */
    public String added(MondayEntity<?> e, MondayEntity<?> parentEntity) {
        String reference = parentReference(parentEntity, " to");
        if(StringUtils.isNotBlank(e.getName())) {
            return String.format("%s %s with id %s added%s", entityName, CliUtils.quoteString(e.getName()), e.getIdString(), reference);
        } else {
            return String.format("%s with id %s added%s", entityName, e.getIdString(), reference);
        }
    }

    public String removed(MondayEntity<?> entity) {
        return String.format("%s %s with id %s removed%s", entityName, CliUtils.quoteString(entity.getName()), entity.getIdString(), "");
    }

    public String removedById(Object id) {
        return String.format("%s with id %s removed%s", entityName, id, "");
    }

    public String removed(MondayEntity<?> e, MondayEntity<?> parentEntity) {
        String reference = parentReference(parentEntity, " from");
        if(StringUtils.isNotBlank(e.getName())) {
            return String.format("%s %s with id %s removed%s", entityName, CliUtils.quoteString(e.getName()), e.getIdString(), reference);
        } else {
            return String.format("%s with id %s removed%s", entityName, e.getIdString(), reference);
        }
    }

    public String updated(MondayEntity<?> entity) {
        return String.format("%s %s with id %s updated.", entityName, CliUtils.quoteString(entity.getName()), entity.getIdString());
    }

    public String updatedById(Object id) {
        return String.format("%s with id %s updated.", entityName, id);
    }

    /**
     * A new HelperMessages per call takes its names from the parent's runtime class, so a board
     * parent is described with the board's entity name, not the child's.
     */
    private static String parentReference(MondayEntity<?> parentEntity, String prep) {
        HelperMessages parentMessages = new HelperMessages(parentEntity.getClass());
        return parentMessages.reference(parentEntity, prep);
    }

    public String reference(MondayEntity<?> e, String prep) {
        // A null id counts as real, otherwise only a positive one does; id 0 makes hasId false
        // whatever the id string, giving "default " plus the lowercased entity name, while id 7
        // gives the lowercased name, the quoted entity name and " with id 7".
        boolean hasRealId = e.getId() == null || e.getId() > 0;
        boolean hasId = StringUtils.isNotBlank(e.getIdString()) && hasRealId;
        String nameRef = hasId ? entityName.toLowerCase() + " " + CliUtils.quoteString(e.getName()) :
            "default " + entityName.toLowerCase();
        String idRef = hasId ? " with id " + e.getIdString() : "";
        // The preposition is joined with one space, so callers pass it with its own leading space
        // (" for", " to", " from"), giving text like " to board ..." to append.
        return prep + " " + nameRef + idRef;
    }

}
