package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * One point of a sales metric series of an app: the date and its values.
 */
public class RemoteMetric extends AbstractEntity {

    /**
     * The sales metrics the vendor reports give.
     */
    public enum TYPE {

        CHURN, CONVERSION, RENEWAL;

        /**
         * @param value a metric in any case
         * @return the metric
         * @throws Exceptions.ParameterClientException for a blank or unknown value
         */
        public static TYPE toType(String value) throws Exceptions.ParameterClientException {

            try {
                return valueOf(value.trim().toUpperCase());
            } catch (RuntimeException e) {
                throw new Exceptions.ParameterClientException("Invalid type " + value + ". Valid metric types are: " + getListOfValues() + ".");
            }
        }

        /** The path segment of the metric. */
        public String getRestValue() {

            return name().toLowerCase();
        }

        public static String getListOfValues() {

            return StringUtils.join(Arrays.stream(values()).map(TYPE::getRestValue).toList(), ", ");
        }
    }

    protected final String app;
    protected final String series;
    protected final JSONObject json;

    /**
     * @param app the app key
     * @param series the series name
     * @param json a point of the series: date and values
     */
    public RemoteMetric(String app, String series, JSONObject json) {

        this.app = app;
        this.series = series;
        this.json = json;
    }

    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"App\",\"Series\",\"Date\",\"Values\"");
    }

    @Override
    public void appendCsv(StringBuilder sb) {

        List<String> values = new ArrayList<>();
        json.forEach((key, value) -> {
            if (!"date".equals(key)) {
                values.add(key + "=" + value);
            }
        });
        values.sort(null);
        CliUtils.appendDoubleQuoteStringWithComma(sb, app);
        CliUtils.appendDoubleQuoteStringWithComma(sb, series);
        CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "date"));
        CliUtils.appendDoubleQuoteString(sb, StringUtils.join(values, ", "));
    }
}
