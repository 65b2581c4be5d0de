package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a configuration list page (a scheme, screen or field configuration) with the projects related to it.
 */
public class RemoteConfigEntity extends IdNameDescriptionEntity {

    protected final List<String> relatedList = new ArrayList<>();
    protected final List<String> related2List = new ArrayList<>();
    protected Boolean deleteEnabled;

    public RemoteConfigEntity(Long id, String name, String description, Boolean deleteEnabled) {

        super(id, name, description);
        this.deleteEnabled = deleteEnabled;

    }

    /**
     * The first related list (project keys).
     *
     * @return The mutable list.
     */
    public List<String> getRelatedList() {

        return relatedList;

    }

    /**
     * The second related list (project keys, for issue type schemes).
     *
     * @return The mutable list.
     */
    public List<String> getRelated2List() {

        return related2List;

    }

    /**
     * Whether the page offers to delete the entity.
     *
     * @return The flag, or null when not known.
     */
    public Boolean isDeleteEnabled() {

        return deleteEnabled;

    }
}
