/*
 * Extends the generic CLI client with two CSV actions, converting and copying, after letting the
 * parent handle any action it knows. It lazily builds and caches the CSV, augment and output
 * helpers, wiring the augment helper into the CSV helper and configuring them from parsed
 * command-line values.
 */
package com.galdalin.csv.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.objects.OutputCustomizer;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Constants.FindReplaceScope;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.helpers.AugmentHelper;
import com.galdalin.common.cli.helpers.CsvHelper;

/**
 * CLI client for converting and copying CSV files.
 */
public class CsvClient extends CliClient {

    /**
     * Each helper starts null, is created by its getter on first use and is then reused for the
     * life of the client.
     */
    protected CsvHelper csvHelper;
    protected AugmentHelper augmentHelper;
    protected OutputCustomizer outputCustomizer;

// ---------------------------------------------- Constructors ---------------------------------------------------------

    public CsvClient(Base base) {
        super(base);
    }

// ---------------------------------------------- Helper methods -------------------------------------------------------

    @Override
    public CsvHelper getCsvHelper() {
        // Built from getAugmentHelper, so the first CSV helper call also creates and configures
        // the augment helper.
        if (csvHelper == null) {
            csvHelper = new CsvHelper(this, getAugmentHelper());
        }
        return csvHelper;
    }

    public AugmentHelper getAugmentHelper() {
        if (augmentHelper == null) {
            augmentHelper = new AugmentHelper(this);
            // Because the helper is cached, augment lists are applied only if arguments were
            // already parsed at the first call; later calls do not apply them.
            if (getParseHelper().getJsapResult() != null) {
                augmentHelper.setAugmentLists(getString("augments"), getString("headingAugments"), getString("footingAugments"));
            }
        }
        return augmentHelper;
    }

    public OutputCustomizer getOutputCustomizer() throws Exceptions.ClientException {
        if (outputCustomizer == null) {
            // Created from the client properties, so errors reading them surface here as a
            // ClientException.
            outputCustomizer = new OutputCustomizer(getProperties());
        }
        return outputCustomizer;
    }

// ----------------------------------------------- Client methods ------------------------------------------------------

    @Override
    public String getClientName() {
        return "csv";
    }

    @Override
    public ExitResult handleActionRequest() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The parent gets the first chance; a null result means it did not handle the action, so
        // the CSV actions are tried.
        ExitResult exitResult = super.handleActionRequest();
        if (exitResult == null) {
            Action action = Action.toAction(actionMetadata.getName());
            switch (action) {
            case CONVERTCSV:
                // The scope here comes straight from the findReplaceScope string, not through
                // getFindReplaceScopeParameter, so the find and replace flags are not consulted.
                return getCsvHelper().convertCsv(
                        getFileTypeParameter("sourceFile", true),
                        getStringOrNull("columns"),
                        getOutputCustomizer(),
                        FindReplaceScope.toFindReplaceScope(getString("findReplaceScope")),
                        getOutputType(),
                        getFlag("select")
                );
            case COPYCSV:
                return getCsvHelper().copyCsv(
                        getFileTypeParameter("sourceFile", true),
                        getFileTypeParameter("file", false),
                        getStringOrNull("columns"),
                        getFlag("append"),
                        FindReplaceScope.toFindReplaceScope(getString("findReplaceScope"))
                );
            // Any other action leaves exitResult null, which is returned unchanged.
            default:
                break;
            }
        }
        return exitResult;
    }

// ----------------------------------------------- Parameter methods ---------------------------------------------------

    protected FindReplaceScope getFindReplaceScopeParameter() throws Exceptions.ParameterClientException {
        // Example: with neither findReplace nor findReplaceRegex set, the result is NONE whatever
        // findReplaceScope holds.
        return getFlag("findReplace") || getFlag("findReplaceRegex")
                ? FindReplaceScope.toFindReplaceScope(getString("findReplaceScope"))
                : FindReplaceScope.NONE;
    }

}
