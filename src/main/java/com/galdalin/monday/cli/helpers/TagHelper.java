/*
 * Lists tags and creates tags for CLI commands, with TagService doing the remote calls and
 * FinishHelper or the result helper formatting output. Without a board, public tags are listed and
 * a tag is created with no board id. With a board, that board's private tags are listed, and
 * creation is refused when the board's type is public.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteTag;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TagHelper extends Helper {

    private final TagService tagService;

    public TagHelper(MondayClient client, TagService tagService) {
        super(client);
        this.tagService = tagService;
    }

    public ExitResult2 getTagList(int limit, @Nullable RemoteBoard board, @Nullable Pattern pattern) throws ClientException, RemoteRestException {
        // A null board selects the public list; otherwise the board's private tags are listed.
        List<RemoteTag> tags = board == null ?
          tagService.getPublicTagList(limit, pattern, true) :
          tagService.getPrivateTagList(board, limit, pattern, true);

        return asExitResult2(tags);
    }

    public ExitResult addTag(String name, @Nullable RemoteBoard board) throws RemoteRestException, ClientException {
        // Checked before the API call, so nothing is created when the board is rejected.
        if (board != null) {
            verifyBoardIsNotPublic(board);
        }
        RemoteTag tag = tagService.addTag(name, board);
        tag.setReplacementVariables(client);
        // With a board, the add message variant that mentions the board is used.
        String msg = board == null ? tag.getMessageAdd() : tag.getMessageAdd(board);

        return client.getResultHelper().getResult(msg);
    }

    private void verifyBoardIsNotPublic(@Nonnull RemoteBoard board) throws ClientException {
        // Reads the raw "type" field of the board. A missing value defaults to PUBLIC, so a board
        // with no known type is rejected as well; sneakyFunction lets BoardType::to be used inside
        // map.
        BoardType boardKind = Optional.ofNullable(RemoteBoard.TYPE.getField("type").getRawValue(board))
          .map(Object::toString)
          .map(FunctionUtils.sneakyFunction(BoardType::to))
          .orElse(BoardType.PUBLIC);

        if (boardKind == BoardType.PUBLIC) {
            throw new ParameterClientException(
              "Adding private tag to public board creates confusing behavior, so this has been restricted.");
        }
    }

    private ExitResult2 asExitResult2(List<RemoteTag> tags) throws ClientException {
        // The list message is built from the tag count.
        var tf = Typed.entities(RemoteTag.TYPE, tags);
        return new FinishHelper(client).finishList(tf, RemoteTag.getMessageGetList(tags.size()));
    }
}
