/*
 * Pairs a pricing item id with a discount amount read from JSON and writes them as a two-column
 * CSV row or as one text line.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteDiscount extends IdEntity
{
    protected double discount;

    public RemoteDiscount(long id, double discount)
    {
        super(id);
        this.discount = discount;
    }

    public RemoteDiscount(final JSONObject json)
    {
        // pricingItemId becomes the entity id and discountAmount the discount, both passed through
        // the two-value constructor.
        this(JsonUtils.getLong(json, "pricingItemId"), JsonUtils.getDouble(json, "discountAmount"));
    }

    public static void appendCsvHeader(final StringBuilder str)
    {
        str.append("\"Item Id\",\"Discount\"");
    }

    @Override
    public void appendCsv(final StringBuilder str)
    {
        // The id is quoted by hand and followed by the separating comma, so id 7 starts the row as
        // a quoted 7 and a comma before the discount.
        str.append('"').append(getId()).append("\",");
        CliUtils.appendDoubleQuoteString(str, getDiscount());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder str)
    {
        // Only the discount is shown here; the id appears in the CSV row but not in this output.
        PrettyUtils.appendLine(str, "Discount", getDiscount());
    }

    public double getDiscount()
    {
        return discount;
    }

    public void setDiscount(final double discount)
    {
        this.discount = discount;
    }
}
