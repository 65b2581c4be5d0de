/*
 * Carries out doc commands for the CLI: finding a doc by object id, numeric id or name, listing
 * docs, creating a doc in an item's doc column, and creating a workspace doc. Remote calls go
 * through DocService, ItemService clears an item's existing doc value, and HelperMessages builds
 * the user-facing text. Lookups and lists end in ExitResult2 through FinishHelper, while creations
 * return an ExitResult with an "added" message.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.model.ValueToStringMapper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.MapUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.objects.BoardItemEntityType;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteDoc;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DocHelper extends Helper {
    private final HelperMessages messages;
    private final DocService docService;
    private final ItemService itemService;
    private final ValueToStringMapper valueToStringMapper;

    public DocHelper(MondayClient client, DocService docService, ItemService itemService, ValueToStringMapper valueToStringMapper) {
        super(client);
        this.docService = docService;
        this.itemService = itemService;
        messages = new HelperMessages(RemoteDoc.class);
        this.valueToStringMapper = valueToStringMapper;
    }

    public RemoteDoc getRequiredDoc(@Nullable RemoteWorkspace workspace,
                                    @Nullable String idOrName,
                                    @Nullable Long docObjectId) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // The reference is used only in the not-found message. It falls back to the object id's
        // text, which becomes "null" when both arguments are null.
        String ref = idOrName != null ? idOrName : String.valueOf(docObjectId);
        return getDocByIdOrName(workspace, idOrName, docObjectId)
                .orElseThrow(FunctionUtils.sneakySupplier(() -> notDefinedException(workspace, ref)));
    }

    /**
     * The doc's replacement variables are set from the client before the result is finished.
     */
    public ExitResult2 asExitResult2(RemoteDoc doc) throws Exceptions.ClientException {
        doc.setReplacementVariables(client);
        var typed = Typed.entity(RemoteDoc.TYPE, doc);
        return new FinishHelper(client).finishOne(typed, messages.entityInfo());
    }

    /**
     * The object id takes precedence. Otherwise a positive numeric string is looked up as a doc id
     * and anything else by name within the workspace. For example, "123" calls getDocById(123),
     * while "Specs", "0" or "-5" all go to the name lookup, because getLong returns 0 or a
     * non-positive value for them.
     */
    private Optional<RemoteDoc> getDocByIdOrName(@Nullable RemoteWorkspace workspace,
                                                 String idOrName, @Nullable Long docObjectId)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (docObjectId != null) {
            return docService.getDocByObjectId(docObjectId);
        }
        Long id = CliUtils.getLong(idOrName, 0L);
        return id > 0 ? docService.getDocById(id) : docService.getDocByName(workspace, idOrName);
    }

    public ExitResult2 getDocList(RemoteWorkspace workspace, int limit, Pattern pattern) 
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteDoc> list = docService.getDocList(workspace, limit, pattern, true);
        String message = messages.entityList(list.size());
        var typed = Typed.entities(RemoteDoc.TYPE, list);
        return new FinishHelper(client).finishList(typed, message);
    }

    /**
     * The current column value is rendered to a string, and a non-blank result means the item
     * already has a doc there. Without replace, the call fails before touching the item. With
     * replace, the column is first set to the mapper's empty value for a doc column and only then
     * is the new doc created, so the new doc goes into a cleared column.
     */
    public ExitResult addDocToItem(RemoteItem docItem, RemoteColumn docColumn, boolean replaceColumnValue)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        BoardItemEntityType.ItemDynamicField docColumnField = new BoardItemEntityType.ItemDynamicField(
                docColumn.getIdString(), ColumnType.MONDAY_DOC, docColumn.getName());

        String previousDocValue = valueToStringMapper.writeValue(docColumnField.getType(), docColumnField.getRawValue(docItem));
        if (StringUtils.isNotBlank(previousDocValue)){
            if (!replaceColumnValue){
                throw new Exceptions.InvalidActionClientException(String.format("Item %s with id %s already has a doc in column %s with id %s. " +
                        "Use --replace to replace it.", CliUtils.quoteString(docItem.getName()), docItem.getIdString(),
                        CliUtils.quoteString(docColumn.getName()), docColumn.getIdString()));
            }
            // Reading null through the mapper gives whatever value stands for an empty doc column.
            Object docNullValue = valueToStringMapper.readValue(docColumnField.getType(), null);
            itemService.updateItem(docItem, null, MapUtils.newHashMap(docColumn.getIdString(), docNullValue), false);
        }

        RemoteDoc newDoc = docService.addDocToItem(docItem, docColumn);
        newDoc.setReplacementVariables(client);
        return client.getResultHelper().getResult(addedMessage(docColumn, newDoc));
    }

    public ExitResult addWorkspaceDoc(RemoteWorkspace requiredWorkspace, String docName, BoardType boardType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteDoc newDoc = docService.addWorkspaceDoc(requiredWorkspace, docName, boardType);
        newDoc.setReplacementVariables(client);
        return client.getResultHelper().getResult(addedMessage(requiredWorkspace, newDoc));
    }


    /**
     * The object id is read straight from the doc's JSON. The parent reference comes from messages
     * for the parent's own class and is joined with " to", so the same text serves item and
     * workspace parents.
     */
    private String addedMessage(MondayEntity<?> parent, RemoteDoc e) {
        HelperMessages parentMessages = new HelperMessages(parent.getClass());
            return String.format("Doc %s with id %s and objectid %s added%s", CliUtils.quoteString(e.getName()), e.getIdString(),
                    e.getJson().get("object_id"),
                    parentMessages.reference(parent, " to"));
    }

    private Exceptions.NotDefinedException notDefinedException(@Nullable MondayEntity<?> parentEntity, String idOrName) {
        return new Exceptions.NotDefinedException(messages.notFound(parentEntity, idOrName));
    }
}
