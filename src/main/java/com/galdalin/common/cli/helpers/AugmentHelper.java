package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.AbstractClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of a CSV source with added values: heading augments extend the header row, augments
 * extend every data row and footing augments form a last row. The rows are then read one at a
 * time with nextRow and getColumn.
 */
public class AugmentHelper extends Helper {

    protected List<String> augmentList = Collections.emptyList();
    protected List<String> headingAugmentList = Collections.emptyList();
    protected List<String> footingAugmentList = Collections.emptyList();
    protected List<List<String>> rows = Collections.emptyList();
    protected int index = -1;

    /**
     * Initialiser.
     *
     * @param client client whose special comma and quote split the augment lists
     */
    public AugmentHelper(AbstractClient client) {

        super(client);

    }

    /**
     * Set the values to add, each a comma separated list (quoted with the special quote when a
     * value holds a comma). Null or blank adds nothing.
     *
     * @param augments values added to each data row
     * @param headingAugments values added to the header row
     * @param footingAugments values of a row added after the last row
     */
    public void setAugmentLists(String augments, String headingAugments, String footingAugments) {

        augmentList = split(augments);
        headingAugmentList = split(headingAugments);
        footingAugmentList = split(footingAugments);

    }

    /**
     * Split an augment list.
     *
     * @param list comma separated values or null
     * @return the values
     */
    private List<String> split(String list) {

        return StringUtils.isBlank(list) ? Collections.emptyList() : client.csvStandardSplit(list);

    }

    /**
     * Take the rows to read, the first being the header, and add the augments. No rows stay no
     * rows. Reading starts again before the first row.
     *
     * @param source rows of values
     */
    public void setRows(List<List<String>> source) {

        rows = new ArrayList<>();
        for (List<String> row : source) {

            List<String> augmented = new ArrayList<>(row);
            augmented.addAll(rows.isEmpty() ? headingAugmentList : augmentList);
            rows.add(augmented);

        }
        if (!rows.isEmpty() && !footingAugmentList.isEmpty()) {

            rows.add(new ArrayList<>(footingAugmentList));

        }
        index = -1;

    }

    /**
     * The rows with their augments.
     *
     * @return the rows, the header first
     */
    public List<List<String>> getRows() {

        return rows;

    }

    /**
     * Move to the next row.
     *
     * @return false when there are no more rows
     */
    public boolean nextRow() {

        return ++index < rows.size();

    }

    /**
     * Number of values in the current row.
     *
     * @return the row size
     */
    public int getRowSize() {

        return rows.get(index).size();

    }

    /**
     * A value of the current row.
     *
     * @param column 0-based column index, less than getRowSize
     * @return the value
     */
    public String getColumn(int column) {

        return rows.get(index).get(column);

    }

    /**
     * Number of values in the longest row.
     *
     * @return the largest row size, 0 without rows
     */
    public int getMaxNumberOfColumns() {

        return rows.stream().mapToInt(List::size).max().orElse(0);

    }
}
