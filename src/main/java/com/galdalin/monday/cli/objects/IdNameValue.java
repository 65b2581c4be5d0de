package com.galdalin.monday.cli.objects;

/**
 * A status or dropdown label: its id and its name.
 */
public class IdNameValue {

    private final Long id;
    private final String name;

    public IdNameValue(Long id, Object name) {

        this.id = id;
        this.name = String.valueOf(name);
    }

    /**
     * The label id.
     */
    public Long getId() {

        return id;
    }

    /**
     * The label text.
     */
    public String getName() {

        return name;
    }
}
