package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.apache.commons.lang3.StringUtils;

public class RemoteTransitionFunction extends NameEntity {

    /**
     * Owner transition and source step are fixed at construction; only type, position and the move
     * flags can change.
     */
    final RemoteTransition transition;
    final IdNameEntity fromStep;

    //
    // Name defined in parent.
    //
    TYPE type;
    protected int position;
    protected boolean canMoveDown;
    protected boolean canMoveUp;

    //
    // Function type.
    //
    public enum TYPE {
        CONDITION, VALIDATOR, POST_FUNCTION;

        public static String getListOfValues() {
            // The order here differs from the declaration order used when iterating values().
            return "POST_FUNCTION, CONDITION, VALIDATOR";
        }

        public String getTitle() {
            // E.g. POST_FUNCTION gives "Post function"; callers add "s" for section titles.
            return StringUtils.capitalize(name().toLowerCase().replace("_", " ")); }

        /**
         * Get the element name: the lower case name with dashes instead of underscores, in plural form.
         *
         * @return The plural form of the name.
         */
        public String getElementName() { return name().toLowerCase().replace("_", "-") + "s"; }

        /**
         * Convert a string to a RemoteTransitionFunction.TYPE value, allowing for data entry errors. If there is an error
         * while doing this, instead of throwing the standard IllegalArgumentException thrown by valueOf(), we throw a
         * Exceptions.ClientException with a much nicer explanation of the error.
         *
         * @param text      The input text.
         * @return The RemoteTransitionFunction.TYPE value.
         */
        public static TYPE to(String text) throws Exceptions.ClientException {
            try {
                // Matching ignores case and also accepts "POSTFUNCTION" without the underscore;
                // any failure, including a null text, is caught and rethrown as a ClientException
                // listing the valid types.
                String value = text.toUpperCase();
                if (value.equals("POSTFUNCTION"))
                    value = "POST_FUNCTION";
                return valueOf(value);
            } catch (Exception e) {
                throw new Exceptions.ClientException("Function type " + CliUtils.quoteString(text) + " is not valid. " +
                        "Valid function types are: " + getListOfValues() + ".");
            }
        }
    };

    public RemoteTransitionFunction(RemoteTransition transition, IdNameEntity fromStep, RemoteTransitionFunction.TYPE type, int position, String description) {
        // The description is stored as the entity name; getName supplies the Description column
        // and line.
        super(description);
        this.transition = transition;
        this.fromStep = fromStep;
        this.type = type;
        this.position = position;
    }

    /**
     * Append the headers to a TSV or a CSV file.
     *
     * @param builder The buffer to append to
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Transition\",\"Transition Name\",\"Transition Description\",\"From Step\",\"From Step Name\",\"Type\",\"Position\",\"Description\"");
    }

    /**
     * Append to a TSV or a CSV file.
     *
     * @param builder The buffer to append to
     */
    @Override
    public void appendCsv(StringBuilder builder) {
        // Calls the inherited single-argument appendCsv, not the outputFormat overload, so no
        // to-status or field columns are written here.
        transition.appendCsv(builder);
        builder.append(",");
        fromStep.appendCsv(builder);
        builder.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getPosition());
        // Last column, so no trailing comma.
        CliUtils.appendDoubleQuoteString(builder, getName());
    }

    /**
     * Append formatted output.
     *
     * @param builder   The StringBuilder to append to.
     * @param level     The indentation level.
     */
    public void appendFormattedOutput(StringBuilder builder, int level) {
        PrettyUtils.appendLine(builder, "Type", getType().toString(), level);
        PrettyUtils.appendLine(builder, "Position", getPosition(), level);
        PrettyUtils.appendLine(builder, "Description", getName(), level);
    }

    public IdNameEntity getTransition() {
        return transition;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public IdNameEntity getFromStep() {
        return fromStep;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public boolean canMoveDown() {
        return canMoveDown;
    }

    public void setCanMoveDown(boolean canMoveDown) {
        this.canMoveDown = canMoveDown;
    }

    public boolean canMoveUp() {
        return canMoveUp;
    }

    public void setCanMoveUp(boolean canMoveUp) {
        this.canMoveUp = canMoveUp;
    }
}
