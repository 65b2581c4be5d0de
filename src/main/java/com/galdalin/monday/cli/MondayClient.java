/*
 * Command-line client that maps the action chosen on the command line to a call on one per-entity
 * helper and returns that helper's ExitResult. The constructor builds the services first, sharing
 * one WaitService among several of them. It then builds the value-to-string mapper and the
 * helpers, and finally sets static entity types on the Remote classes from action metadata.
 * handleActionRequest lets the superclass try first, checks the token, then switches on the
 * action. Lookup methods read workspace, board, item, group, column, user, team, doc and update
 * options and resolve them through the helpers, skipping parent lookups when a value is an id. The
 * monitor token, server URL and timezone are resolved lazily and cached in fields, and findQuery
 * picks query text for the API version in effect.
 */
package com.galdalin.monday.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.model.CoreToStringModule;
import com.galdalin.common.cli.model.EntityToStringMapper;
import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.model.StaticFieldListEntityType;
import com.galdalin.common.cli.model.ValueToStringMapper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.ResourceUtils;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.enums.SubscriberType;
import com.galdalin.monday.cli.enums.WorkspaceType;
import com.galdalin.monday.cli.helpers.ActivityHelper;
import com.galdalin.monday.cli.helpers.AssetHelper;
import com.galdalin.monday.cli.helpers.AssetService;
import com.galdalin.monday.cli.helpers.AuditLogHelper;
import com.galdalin.monday.cli.helpers.AuthHelper;
import com.galdalin.monday.cli.helpers.BaseHelper;
import com.galdalin.monday.cli.helpers.BlockHelper;
import com.galdalin.monday.cli.helpers.BlockService;
import com.galdalin.monday.cli.helpers.BoardHelper;
import com.galdalin.monday.cli.helpers.BoardService;
import com.galdalin.monday.cli.helpers.BoardViewHelper;
import com.galdalin.monday.cli.helpers.ColumnHelper;
import com.galdalin.monday.cli.helpers.ColumnService;
import com.galdalin.monday.cli.helpers.ColumnValuesParser;
import com.galdalin.monday.cli.helpers.CopiedItemNameFactory;
import com.galdalin.monday.cli.helpers.DocHelper;
import com.galdalin.monday.cli.helpers.DocService;
import com.galdalin.monday.cli.helpers.GraphqlHelper;
import com.galdalin.monday.cli.helpers.GroupHelper;
import com.galdalin.monday.cli.helpers.GroupService;
import com.galdalin.monday.cli.helpers.ItemCopier;
import com.galdalin.monday.cli.helpers.ItemHelper;
import com.galdalin.monday.cli.helpers.ItemMoveToBoardHelper;
import com.galdalin.monday.cli.helpers.ItemService;
import com.galdalin.monday.cli.helpers.NotificationHelper;
import com.galdalin.monday.cli.helpers.SubitemHelper;
import com.galdalin.monday.cli.helpers.SubitemService;
import com.galdalin.monday.cli.helpers.TagHelper;
import com.galdalin.monday.cli.helpers.TagService;
import com.galdalin.monday.cli.helpers.TeamHelper;
import com.galdalin.monday.cli.helpers.TeamService;
import com.galdalin.monday.cli.helpers.UpdateHelper;
import com.galdalin.monday.cli.helpers.UpdateService;
import com.galdalin.monday.cli.helpers.UserHelper;
import com.galdalin.monday.cli.helpers.UserService;
import com.galdalin.monday.cli.helpers.WaitService;
import com.galdalin.monday.cli.helpers.WorkspaceHelper;
import com.galdalin.monday.cli.objects.MondayToStringModule;
import com.galdalin.monday.cli.objects.RemoteAsset;
import com.galdalin.monday.cli.objects.RemoteBlock;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteDoc;
import com.galdalin.monday.cli.objects.RemoteGroup;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteSubitem;
import com.galdalin.monday.cli.objects.RemoteTag;
import com.galdalin.monday.cli.objects.RemoteTeam;
import com.galdalin.monday.cli.objects.RemoteUpdate;
import com.galdalin.monday.cli.objects.RemoteUser;
import com.galdalin.monday.cli.objects.RemoteWorkspace;
import com.galdalin.monday.cli.queries.VersionedQuery;
import com.galdalin.monday.cli.queries.VersionedQueryRepository;
import com.galdalin.monday.cli.requesthelpers.AuditLogRequestHelper;
import com.galdalin.monday.cli.requesthelpers.RequestHelper;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ClassHierarchyTooDeep")
public class MondayClient extends DefaultRemoteClient {
    /**
     * Field initializer, so the repository exists before the constructor body runs; it reads query
     * resources through the directory-listing and file-content functions of ResourceUtils.
     */
    private final VersionedQueryRepository queryRepository = new VersionedQueryRepository(
            ResourceUtils::listFilesInDirectory,
            ResourceUtils::getFileContent);

    /**
     * Each helper is built exactly once in the constructor, after its services, and is final, so
     * every action of one client instance goes through the same helper objects.
     */
    private final BaseHelper baseHelper;
    private final WorkspaceHelper workspaceHelper;
    private final BoardHelper boardHelper;
    private final ColumnHelper columnHelper;
    private final UserHelper userHelper;
    private final GroupHelper groupHelper;
    private final TeamHelper teamHelper;
    private final ItemHelper itemHelper;
    private final SubitemHelper subitemHelper;
    private final UpdateHelper updateHelper;
    private final NotificationHelper notificationHelper;
    private final BoardViewHelper boardViewHelper;
    private final ActivityHelper activityHelper;
    private final AuthHelper authHelper;
    private final GraphqlHelper graphqlHelper;
    private final AuditLogHelper auditLogHelper;
    /**
     * Unlike the other helpers, this one receives the result helper and services rather than the
     * client itself.
     */
    private final ItemMoveToBoardHelper itemToBoardMover;
    private final AssetHelper assetHelper;
    private final TagHelper tagHelper;
    private final DocHelper docHelper;
    private final BlockHelper blockHelper;

    /**
     * Returned by getDefaultServiceExtension as the service path of this client.
     */
    static final String DEFAULT_SERVICE = "/v2";

    /**
     * Null until getMonitorToken resolves it from the options or from a parent client; a null
     * result is resolved again on the next call.
     */
    protected String monitorToken;
    /**
     * Both values are cached on first use through baseHelper, so later calls skip the remote
     * lookup as long as the first result was not null.
     */
    protected String serverUrl;
    protected ZoneId serverTimezone;
    /**
     * Assigned in the constructor before the column parser, item copier and doc helper are built,
     * because each of them takes its ValueToStringMapper.
     */
    protected EntityToStringMapper toStringMapper;

    /**
     * Order matters: services first, then the mapper, since it needs the user and team services,
     * then the parser and copier, which need the mapper, then the helpers, and last the static
     * entity types, which read client metadata.
     */
    public MondayClient(Base base) {
        super(base);
        // A single WaitService writing to the client's output is shared by the group, item,
        // subitem, update and board services.
        WaitService waitService = new WaitService(getOut());
        UserService userService = new UserService(this);
        TeamService teamService = new TeamService(this);
        GroupService groupService = new GroupService(this, waitService);
        ColumnService columnService = new ColumnService(this);
        ItemService itemService = new ItemService(this, waitService);
        // Must follow the item and column services, which it takes as collaborators; UpdateService
        // likewise needs itemService first.
        SubitemService subitemService = new SubitemService(this, itemService, columnService, waitService);
        UpdateService updateService = new UpdateService(this, itemService, waitService);
        AssetService assetService = new AssetService(this);
        TagService tagService = new TagService(this);
        DocService docService = new DocService(this);
        BlockService blockService = new BlockService(this);
        BoardService boardService = new BoardService(this, waitService);

        // Must run before the next two statements, which take the value mapper out of the result.
        this.toStringMapper = createEntityToStringMapper(userService, teamService);
        ColumnValuesParser columnValuesParser = new ColumnValuesParser(toStringMapper.getValueToStringMapper(), columnService, tagService);
        // The copier gathers every service an item copy touches: columns, items, subitems,
        // updates, groups and assets, plus a name factory and the output stream for progress text.
        ItemCopier itemCopier = new ItemCopier(
                columnService,
                itemService,
                subitemService,
                updateService,
                groupService,
                assetService,
                toStringMapper.getValueToStringMapper(),
                new CopiedItemNameFactory(this),
                getOut()
        );
        // Built first because workspaceHelper takes it, and because the lazy server URL, timezone
        // and request rendering all go through it.
        this.baseHelper = new BaseHelper(this);
        this.workspaceHelper = new WorkspaceHelper(this, baseHelper);
        this.boardHelper = new BoardHelper(this, boardService);
        this.columnHelper = new ColumnHelper(this, columnService);
        this.userHelper = new UserHelper(this, userService);
        this.groupHelper = new GroupHelper(this, groupService);
        this.teamHelper = new TeamHelper(this, teamService);
        this.itemHelper = new ItemHelper(this, columnService, groupService, columnValuesParser, itemService, itemCopier);
        this.updateHelper = new UpdateHelper(this, updateService);
        this.notificationHelper = new NotificationHelper(this);
        this.boardViewHelper = new BoardViewHelper(this);
        this.activityHelper = new ActivityHelper(this);
        this.authHelper = new AuthHelper(this);
        this.graphqlHelper = new GraphqlHelper(this);
        this.auditLogHelper = new AuditLogHelper(this, userService);
        this.subitemHelper = new SubitemHelper(this, columnService, subitemService, columnValuesParser);
        this.itemToBoardMover = new ItemMoveToBoardHelper(getResultHelper(), columnService, itemService, subitemService);
        this.assetHelper = new AssetHelper(this, assetService);
        this.tagHelper = new TagHelper(this, tagService);
        this.docHelper = new DocHelper(this, docService, itemService, toStringMapper.getValueToStringMapper());
        this.blockHelper = new BlockHelper(this, blockService);
        // These are static fields, so every new client overwrites the types set by an earlier one;
        // each type is derived from this client's metadata through typeFor.
        RemoteItem.ITEM_TYPE = typeFor(RemoteItem.class);
        RemoteSubitem.SUBITEM_TYPE = typeFor(RemoteSubitem.class);
        RemoteAsset.TYPE = typeFor(RemoteAsset.class);
        RemoteBoard.TYPE = typeFor(RemoteBoard.class);
        RemoteTag.TYPE = typeFor(RemoteTag.class);
        RemoteDoc.TYPE = typeFor(RemoteDoc.class);
        RemoteBlock.TYPE = typeFor(RemoteBlock.class);
    }

    /**
     * The lambdas defer reading the style option, the server timezone and the date format until a
     * value is formatted, so option values and the lazily fetched timezone are read at use time
     * rather than during construction.
     */
    private EntityToStringMapper createEntityToStringMapper(UserService userService, TeamService teamService) {
        ValueToStringMapper valuesMapper = new ValueToStringMapper();
        valuesMapper.addModule(new CoreToStringModule(this::getDateFormatHelper));
        valuesMapper.addModule(new MondayToStringModule(
                this::getStyle,
                this::getServerTimezone,
                b -> this.getDateFormatHelper().getDateFormat(b),
                userService,
                teamService
        ));
        return new EntityToStringMapper(valuesMapper);
    }

    /**
     * Example: style "raw" becomes "RAW" and is passed to STYLE.fromString; with no style option,
     * or if fromString yields null, the result is HUMAN.
     */
    private MondayToStringModule.STYLE getStyle() {
        return Optional.ofNullable(getOptionValue("style"))
                .map(String::toUpperCase)
                .map(MondayToStringModule.STYLE::fromString)
                .orElse(MondayToStringModule.STYLE.HUMAN);
    }

    /**
     * Derives the entity name by removing "Remote" from the class name, so RemoteItem gives
     * "Item", whose field list then comes from fieldsFor.
     */
    private <T extends MondayEntity<?>> EntityType<T> typeFor(Class<T> entityClass) {
        String entityName = entityClass.getSimpleName().replace("Remote", "");
        return StaticFieldListEntityType.fromActionDescriptor(
                entityClass,
                entityName,
                fieldsFor(entityName)
        );
    }

    @NotNull
    private FieldDescriptor fieldsFor(String entityName) {
        // Example: "Board" becomes "getBoardList", looked up as "GETBOARDLIST", whose available
        // field descriptor becomes the static field list of the type.
        String actionName = "get" + entityName + "List";
        return getClientMetadata().getActionMetadata(actionName.toUpperCase()).getAvailableFieldDescriptor();
    }

    @Override
    public RequestHelper getRequestHelper() {
        // A new RequestHelper is created on every call; none is cached.
        return new RequestHelper(this);
    }

    /**
     * Also created anew on each call.
     */
    public AuditLogRequestHelper getAuditLogRequestHelper() {
        return new AuditLogRequestHelper(this);
    }

    /**
     * Resolves once and then returns the cached value; if nothing is found, the lookup repeats on
     * the next call.
     */
    public String getMonitorToken() {
        if (monitorToken == null) {
            if (getParseHelper().getJsapResult() != null) {
                //Global config options are optional so if not present don't bother trying to get them
                monitorToken = getStringOrNull("monitorToken");
            }
            // Asks the parent only when config sharing is on, the parent is also a MondayClient
            // and no non-blank token was found here; the parent applies the same rules, so the
            // search can walk up several levels.
            if (shareParentConfig && getParentClient() instanceof MondayClient && StringUtils.isBlank(monitorToken)) {
                //if no token found then see if parent has one
                monitorToken = ((MondayClient) getParentClient()).getMonitorToken();
            }
        }
        return monitorToken;
    }

    @Override
    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    @Override
    public String getServer() {
        // Fixed host; no option changes it in this class.
        return "https://api.monday.com";
    }

    /**
     * If baseHelper returns null, the field stays null and the next call asks again.
     */
    public String getServerUrl() {
        if (serverUrl == null) {
            serverUrl = baseHelper.getServerUrl();
        }
        return serverUrl;
    }

    /**
     * Same lazy pattern; the formatting module reads this through a method reference, so the first
     * formatted date can trigger the fetch.
     */
    public ZoneId getServerTimezone() {
        if (serverTimezone == null) {
            serverTimezone = baseHelper.getServerTimezone();
        }
        return serverTimezone;
    }

    @Override
    public String getClientName() {
        return "monday";
    }

    @Override
    public ExitResult handleActionRequest() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The superclass gets the first chance; a non-null result means it already handled the
        // request, and the checks below are skipped.
        ExitResult exitResult = super.handleActionRequest();
        if (exitResult != null) {
            return exitResult;
        }

        // Throws NullPointerException if the metadata name maps to no Action.
        Action action = getAction();

        // Runs before any remote call in the switch; the override below exempts GETACCESSTOKEN.
        verifyRequiredToken();

        // Confirms that filter fields are available; only performed for get actions without dynamic fields.
        if (getActionMetadata().isTypeGet() && !getActionMetadata().includeDynamicFields()) {
            // The returned map is discarded; the call is made only for the check it performs.
            getAvailableFieldsHelper().getFilteredAvailableFieldMap();
        }

        // Every matched case returns directly; an action with no case falls to default and the
        // method returns null.
        switch(action) {
            // Base commands
            case GETSERVERINFO:
                return baseHelper.getServerInfo(getInt("outputFormat"));
            case GETACCESSTOKEN:
                return authHelper.getAccessToken(getFlag("quiet"));

            // Workspace commands
            case GETWORKSPACE: // GET
                // Required lookup, passing the autoWorkspace flag through getRequiredWorkspace.
                return workspaceHelper.getWorkspace(getRequiredWorkspace());
            case ADDWORKSPACE: // ADD
                // The second name given to getRequiredString is the alternate option that may
                // supply the value, as with the item and name pair in getRequiredItem.
                return workspaceHelper.addWorkspace(
                        getRequiredString("workspace", "name"),
                        getString("description"),
                        WorkspaceType.to(getString("type")));
            case REMOVEWORKSPACE: // REMOVE
                return workspaceHelper.removeWorkspace(getRequiredString("workspace"), doContinue());
            case GETWORKSPACELIST: // LIST
                return workspaceHelper.getWorkspaceList(getInteger("limit"), getRegexPattern());
            // Each RUNFROM case calls runFromSetUp before the helper runs, for every listed
            // entity.
            case RUNFROMWORKSPACELIST:
                runFromSetUp();
                // Passes the boxed getInteger limit, which can be null, while most other list
                // actions pass the int from getLimitParameter.
                return workspaceHelper.runFromWorkspaceList(getInteger("limit"), getRegexPattern());

            // Board commands
            case GETBOARD: // GET
                return boardHelper.asExitResult2(getRequiredBoard());
            case ADDBOARD: // ADD
                return boardHelper.addBoard(getWorkspace(), getRequiredString("board", "name"), BoardType.to(getString("type")), getString("description"));
            case COPYBOARD: // COPY
                // Both options are checked before any remote lookup, so a missing name or target
                // workspace fails before the source board is fetched.
                verifyRequired("name", "toWorkspace");
                RemoteBoard fromBoard = getRequiredBoard();
                return boardHelper.copyBoard(
                        fromBoard,
                        getToWorkspace(fromBoard.getParent()),
                        getString("name"),
                        getFlag("copyItems"),
                        getFlag("copyUpdates")
                );
            case UPDATEBOARD: // UPDATE
                return boardHelper.updateBoard(getRequiredBoard(), getString("name"), getStringOrNull("description"), getStringOrNull("communication"));
            case ARCHIVEBOARD: // ARCHIVE
                return boardHelper.archiveBoard(getRequiredBoard());
            case REMOVEBOARD: // REMOVE
                // Removal takes the raw board string, not a resolved board, together with the
                // continue flag.
                return boardHelper.removeBoard(getRequiredString("board"), doContinue());
            case GETBOARDLIST: // LIST
                // getWorkspace returns null for "@all", which the helper receives as no workspace.
                return boardHelper.getBoardList(getWorkspace(), getLimitParameter(), getRegexPattern(), showHidden());
            case RUNFROMBOARDLIST: // RUNFROM
                runFromSetUp();
                return boardHelper.runFromBoardList(getWorkspace(), getLimitParameter(), getRegexPattern(), showHidden());
            case GETACTIVITYLIST:
                return activityHelper.getActivityList(getRequiredBoard(), getLimitParameter(), getRegexPattern());
            case GETBOARDVIEWLIST: // LIST
                return boardViewHelper.getBoardViewList(getRequiredBoard(), getLimitParameter(), getRegexPattern());
            case RUNFROMBOARDVIEWLIST: // RUNFROM
                runFromSetUp();
                return boardViewHelper.runFromBoardViewList(getRequiredBoard(), getLimitParameter(), getRegexPattern());

            // Item commands
            case GETITEM: // GET
                return itemHelper.asExitResult2(getRequiredItem());
            case ADDITEM: // ADD
                return itemHelper.addItem(
                        getRequiredBoard(),
                        getRequiredString("item", "name"),
                        getString("group"),
                        getFieldParameters(),
                        createMissingLabels()
                );
            case UPDATEITEM: // UPDATE
                return itemHelper.updateItem(getRequiredItem(), getString("name"), getFieldParameters(), createMissingLabels());
            case MOVEITEM: // MOVE
                return itemHelper.moveItem(getRequiredItem(), getRequiredGroup());
            case MOVEITEMTOBOARD:
                // toBoard is checked first; the item is then resolved, the target board is looked
                // up in the target workspace, and the target group defaults to that board's top
                // group.
                verifyRequired("toBoard");
                RemoteItem item = getRequiredItem();
                RemoteBoard toBoard = getToBoard(item.getParent());
                return itemToBoardMover.move(
                        item,
                        toBoard,
                        getToGroup(toBoard),
                        getUserDeclaredMapping("mapping"),
                        getUserDeclaredMapping("submapping"),
                        getFlag("autoColumn")
                );
            case REMOVEITEM: // REMOVE
                // Uses the optional getBoard, so the board may be null, and passes the item string
                // unresolved.
                return itemHelper.removeItem(getBoard(), getRequiredString("item"), doContinue());
            case COPYITEM:
                RemoteItem fromItem = getRequiredItem();
                // Without toBoard the copy goes to the source item's own board; the target group
                // is passed as a raw string and may be null.
                RemoteBoard toCopyBoard = getToBoard(fromItem.getParent());
                return itemHelper.cloneItem(
                        fromItem,
                        toCopyBoard,
                        getStringOrNull("toGroup"),
                        getString("name"),
                        getFlag("copySubitems"),
                        getFlag("copyUpdates"),
                        getFlag("copyAssets")
                );
            case GETITEMLIST: // LIST
                return itemHelper.getItemList(getRequiredBoard(), getLimitParameter(), getRegexPattern());
            case RUNFROMITEMLIST: // RUNFROM
                runFromSetUp();
                return itemHelper.runFromItemList(getRequiredBoard(), getLimitParameter(), getRegexPattern());

            // Group commands
            case GETGROUP: // GET
                // asExitResult, not asExitResult2, as for users below.
                return groupHelper.asExitResult(getRequiredGroup());
            case ADDGROUP: // ADD
                return groupHelper.addGroup(getRequiredBoard(), getRequiredString("group", "name"), getFlag("wait"));
            case REMOVEGROUP: // REMOVE
                return groupHelper.removeGroup(getRequiredBoard(), getRequiredString("group"), doContinue());
            case GETGROUPLIST: // LIST
                return groupHelper.getGroupList(getRequiredBoard(), getLimitParameter(), getRegexPattern());
            case RUNFROMGROUPLIST: // RUNFROM
                runFromSetUp();
                return groupHelper.runFromGroupList(getRequiredBoard(), getLimitParameter(), getRegexPattern());

            // Column commands
            case GETCOLUMN: // GET
                return columnHelper.asExitResult2(getRequiredColumn());
            case ADDCOLUMN: // ADD
                return columnHelper.addColumn(
                        getRequiredBoard(),
                        getRequiredString("column", "name"),
                        getString("description"),
                        ColumnType.to(getRequiredString("type"))
                );
            case UPDATECOLUMN: // UPDATE
                return columnHelper.updateColumn(getRequiredColumn(), getString("name"), getStringOrNull("description"));
            case REMOVECOLUMN: // REMOVE
                return columnHelper.removeColumn(getRequiredBoard(), getRequiredString("column"), doContinue());
            case GETCOLUMNLIST: // LIST
                return columnHelper.getColumnList(getRequiredBoard(), getLimitParameter(), getRegexPattern());
            case RUNFROMCOLUMNLIST: // RUNFROM
                runFromSetUp();
                return columnHelper.runFromColumnList(getRequiredBoard(), getLimitParameter(), getRegexPattern());

            // User commands
            case GETUSER: // GET
                return userHelper.asExitResult(getRequiredUser());
            case GETUSERLIST: // LIST
                return userHelper.getUserList(getLimitParameter(), getRegexPattern());
            case RUNFROMUSERLIST: // RUNFROM
                runFromSetUp();
                // Uses the boxed limit, unlike GETUSERLIST one case above.
                return userHelper.runFromUserList(getInteger("limit"), getRegexPattern());
            case ADDUSERTOWORKSPACE:
                // getRequiredUser falls back to the name option, so this check makes the user
                // option itself mandatory for membership changes.
                verifyRequired("user");
                return userHelper.addUserToWorkspace(getRequiredUser(), getRequiredWorkspace());
            case REMOVEUSERFROMWORKSPACE:
                verifyRequired("user");
                return userHelper.removeUserFromWorkspace(getRequiredUser(), getRequiredWorkspace());
            case ADDUSERTOBOARD:
                verifyRequired("user");
                return userHelper.addUserToBoard(getRequiredUser(), getRequiredBoard(), SubscriberType.to(getString("type")));
            case REMOVEUSERFROMBOARD:
                verifyRequired("user");
                return userHelper.removeUserFromBoard(getRequiredUser(), getRequiredBoard());

            // Team commands
            case GETTEAM: // GET
                return teamHelper.getTeam(getRequiredTeam());
            case GETTEAMLIST: // LIST
                return teamHelper.getTeamList(getLimitParameter(), getRegexPattern());
            case RUNFROMTEAMLIST: // RUNFROM
                runFromSetUp();
                return teamHelper.runFromTeamList(getInteger("limit"), getRegexPattern());
            case ADDTEAMTOWORKSPACE:
                return teamHelper.addTeamToWorkspace(getRequiredTeam(), getRequiredWorkspace());
            case REMOVETEAMFROMWORKSPACE:
                return teamHelper.removeTeamFromWorkspace(getRequiredTeam(), getRequiredWorkspace());

            // Entity utility commands
            case GETAUDITLOGLIST:
                // The audit log needs the monitorToken option given explicitly, not only a token
                // found through getMonitorToken.
                verifyRequired("monitorToken");
                return auditLogHelper.getAuditLogList(getOptionalUser(), getString("data"), getLimitParameter(), getRegexPattern());
            case GETGRAPHQLRESULT: // QUERY
                // The two GraphQL cases differ only in the last argument, which is true only for
                // the RUNFROM variant.
                return graphqlHelper.getGraphqlResult(getString("query"), getString("name"), getString("data"), getBoard(), getLimitParameter(), false);
            case RUNFROMGRAPHQLRESULT: // RUNFROM + QUERY
                return graphqlHelper.getGraphqlResult(getString("query"), getString("name"), getString("data"), getBoard(), getLimitParameter(), true);
            case SENDNOTIFICATION: // NOTIFY
                return notificationHelper.sendNotification(
                        getRequiredUser(),
                        getRequiredNotificationTarget(),
                        getRequiredString("text")
                );

            case GETUPDATELIST: // LIST
                return updateHelper.getUpdatesAndRepliesList(
                        getRequiredItemIfSpecified(),
                        getLimitParameter(),
                        getUpdateType(),
                        getRegexPattern()
                );
            case ADDUPDATE: // ADD
                // With a real update id, the text is added as a reply to that update or reply;
                // with no id or "@all", it becomes a new update on the item, resolved without the
                // name alias.
                if (hasUpdateParameter()) {
                    return updateHelper.addReply(getRequiredUpdateOrReply(), getRequiredString("text"));
                } else {
                    return updateHelper.addUpdate(getRequiredItem(false), getRequiredString("text"));
                }
            case REMOVEUPDATE: // REMOVE
                // An update id removes that one update or reply; a blank value or "@all" removes
                // all updates and replies of the item.
                if (hasUpdateParameter()) {
                    return updateHelper.removeUpdateOrReply(getRequiredItem(false), getRequiredUpdateOrReplyId(), doContinue());
                } else {
                    return updateHelper.removeAllUpdatesAndReplies(getRequiredItem(false));
                }
            case LIKEUPDATE:
                return updateHelper.likeUpdateOrReply(getRequiredItem(false), getRequiredUpdateOrReplyId(), doContinue());

            // Subitem commands
            case GETSUBITEMLIST: // LIST
                return subitemHelper.getSubitemList(getRequiredItem(), getLimitParameter(), getRegexPattern());
            case GETSUBITEM: // GET
                String subItem = getRequiredString("subitem", "name");
                // An id is resolved directly, so parentItem stays null; a name needs the parent
                // item, without the name alias, since name here already holds the subitem.
                RemoteItem parentItem = MondayUtils.isId(subItem) ? null : getRequiredItem(false);
                RemoteSubitem subitem = subitemHelper.getRequiredSubitem(parentItem, subItem);
                return subitemHelper.asExitResult2(subitem);
            case UPDATESUBITEM: // UPDATE
                // getRequiredSubitem resolves the parent with required true when the subitem is
                // given by name.
                return subitemHelper.updateSubitem(getRequiredSubitem(), getString("name"), getFieldParameters(), createMissingLabels());
            case ADDSUBITEM: // ADD
                return subitemHelper.addSubitem(getRequiredItem(false), getRequiredString("subitem", "name"),
                        getFieldParameters(), getFlag("wait"), createMissingLabels()
                );
            case ADDSUBITEMSCOLUMN: // ADD
                return subitemHelper.addSubitemColumn(getRequiredBoard(), getRequiredString("column", "name"), getString("description"),
                        ColumnType.to(getRequiredString("type"))
                );
            case REMOVESUBITEM: // REMOVE
                // getParentItem(false) returns null when no item option is given, and the helper
                // receives that null.
                return subitemHelper.removeSubitem(getParentItem(false), getRequiredString("subitem", "name"), doContinue());

            case GETASSETLIST: // LIST
                // With no update option, assets are listed for the item; otherwise for that update
                // or reply, which needs both the item and the numeric update id.
                String updateOrReplyId = getStringOrNull("update");
                if (StringUtils.isBlank(updateOrReplyId)) {
                    return assetHelper.getAssetListByItem(getRequiredItem(false));
                } else {
                    return assetHelper.getAssetListByUpdate(getRequiredUpdateOrReply());
                }
            case ADDASSET: // ADD
                String updateForAssetAdd = getStringOrNull("update");
                // Read before the branch, so a missing file option fails whichever target is used.
                String attachment = getRequiredString("file");
                if (StringUtils.isBlank(updateForAssetAdd)) {
                    RemoteItem assetItem = getRequiredItem(false);
                    // The files column is found on the item's board: the one given by column, or
                    // the single files column of that board.
                    return assetHelper.addAssetToItem(assetItem, getRequiredFilesColumn(assetItem.getParent()),
                            attachment
                    );
                } else {
                    return assetHelper.addAssetToUpdate(getRequiredUpdateOrReply(), attachment);
                }

            case GETTAGLIST: // LIST
                return tagHelper.getTagList(getLimitParameter(), getBoard(), getRegexPattern());
            case ADDTAG: // ADD
                return tagHelper.addTag(getRequiredString("tag", "name"), getBoard());

            case GETDOCLIST: // LIST
                return docHelper.getDocList(getWorkspace(), getLimitParameter(), getRegexPattern());
            case GETDOC: // GET
                return docHelper.asExitResult2(getRequiredDoc());
            case ADDDOC: // ADD
                // A blank item option means a workspace doc; otherwise the item is resolved
                // without the name alias, since name may hold the doc name.
                RemoteItem docItem = StringUtils.isBlank(getString("item")) ? null : getRequiredItem(false);
                if (docItem != null) {
                    // The doc goes into a column of type MONDAY_DOC on the item's board, chosen by
                    // the same single-column rule as the files column.
                    RemoteColumn docColumn = getRequiredColumnOfType(docItem.getParent(), ColumnType.MONDAY_DOC);
                    return docHelper.addDocToItem(docItem, docColumn, getFlag("replace"));
                } else {
                    BoardType boardType = BoardType.to(getString("type"));
                    String docName = getRequiredString("doc", "name");
                    return docHelper.addWorkspaceDoc(getRequiredWorkspace(), docName, boardType);
                }

            case GETBLOCKLIST: // LIST
                return blockHelper.getBlockList(getRequiredDoc(), getLimitParameter(), getRegexPattern());
            case ADDBLOCK: // ADD
                return blockHelper.addToDoc(getRequiredDoc(),
                        getRequiredString("type"),
                        getString("value"),
                        getString("intoBlock"),
                        getString("afterBlock")
                );
            case REMOVEBLOCK: // REMOVE
                // Block removal and update go straight to the helper by block id; no doc is
                // resolved.
                return blockHelper.removeBlockById(getRequiredString("block"));
            case UPDATEBLOCK: // UPDATE
                return blockHelper.updateById(getRequiredString("block"), getRequiredString("value"));
            default:
                break;

        }

        // Null signals that this class did not handle the action.
        return null;
    }

    private boolean showHidden() {
        return getFlag("showHidden");
    }

    private boolean createMissingLabels() {
        return getFlag("createLabelsIfMissing");
    }

    /**
     * Field values for add and update of items and subitems, converted by the inherited
     * convertFieldParameters.
     */
    private Map<String, String> getFieldParameters() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return convertFieldParameters("", false);
    }

    @Nonnull
    private Map<String,String> getUserDeclaredMapping(String paramName) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return convertFieldLikeParameters("", false, paramName);
    }

    @Nonnull
    private Action getAction() {
        // requireNonNull turns an unknown action name into a NullPointerException with this
        // message instead of a null in the switch.
        return Objects.requireNonNull(Action.toAction(getActionMetadata().getName()), "Action should never be null");
    }

    private boolean hasUpdateParameter() {
        String param = getString("update");
        return StringUtils.isNotBlank(param) && !"@all".equalsIgnoreCase(param);
    }

    /**
     * Absent type gives null; otherwise the value goes through RemoteUpdate.Type.fromJson.
     */
    @Nullable
    private RemoteUpdate.Type getUpdateType() {
        return Optional.ofNullable(getStringOrNull("type"))
                .map(RemoteUpdate.Type::fromJson)
                .orElse(null);
    }

    @Override
    protected String renderRequest(
            String url,
            String data,
            DefaultRequestHelper.RequestType requestType,
            String type,
            String acceptType,
            String requestParameters
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // All request rendering for this client is delegated to baseHelper with the arguments
        // unchanged.
        return baseHelper.renderRequest(
                url,
                data,
                requestType,
                type,
                acceptType,
                requestParameters
        );
    }

    public RemoteWorkspace getWorkspace() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String workspace = getStringOrNull("workspace");
        if ("@all".equalsIgnoreCase(workspace)) {
            return null;
        }
        return workspaceHelper.getWorkspace(workspace, false, true);
    }

    protected RemoteWorkspace getRequiredWorkspace() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Unlike getWorkspace, the option is required, "@all" is not special, and the
        // autoWorkspace flag is passed on.
        return workspaceHelper.getWorkspace(getRequiredString("workspace"), getFlag("autoWorkspace"), true);
    }

    protected RemoteWorkspace getToWorkspace(RemoteWorkspace fromWorkspace) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String toWorkspace = getStringOrNull("toWorkspace");
        // Absent toWorkspace keeps the source workspace; otherwise it is looked up with the same
        // autoWorkspace flag.
        return toWorkspace == null ? fromWorkspace : workspaceHelper.getWorkspace(toWorkspace, getFlag("autoWorkspace"), true);
    }

    protected RemoteBoard getToBoard(RemoteBoard fromBoard) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String toBoard = getStringOrNull("toBoard");
        // Absent toBoard keeps the source board; otherwise the board is looked up in the target
        // workspace, which defaults to the source board's workspace, with the autoBoard flag.
        return toBoard == null ? fromBoard : boardHelper.getRequiredBoard(getToWorkspace(fromBoard.getParent()), toBoard, getFlag("autoBoard"));
    }

    /**
     * Throws an exception to abort if the workspace is the default workspace,
     * which is not yet supported in this context.
     * @param workspace the workspace to test for default
     */
    public void checkDefaultWorkspaceNotSupport(RemoteWorkspace workspace) throws Exceptions.ParameterClientException {
        // Precondition: workspace is not null, since it is dereferenced directly.
        if (workspace.isDefault()) {
            throw new Exceptions.ParameterClientException("Support for default workspace is not yet available in this context.");
        }
    }

    public RemoteBoard getBoard() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String board = getString("board");
        // A blank board option gives null rather than an error; otherwise the lookup is not
        // required and uses the workspace from getWorkspace.
        return StringUtils.isBlank(board) ? null : boardHelper.getBoard(getWorkspace(), board, false);
    }

    @Nonnull
    public RemoteBoard getRequiredBoard() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String board = getRequiredString("board");
        // The board is looked up in the workspace from getWorkspace, so "@all" searches without a
        // workspace; autoBoard is passed on.
        return boardHelper.getRequiredBoard(getWorkspace(), board, getFlag("autoBoard"));
    }

    protected RemoteItem getRequiredItem() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        return getRequiredItem(true);
    }

    protected RemoteItem getRequiredItem(boolean nameParamAliasesItemParam) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // When true, the name option is the alternate source of the item; callers where name means
        // something else, such as a subitem or doc name, pass false.
        String item = nameParamAliasesItemParam ? getRequiredString("item", "name") : getRequiredString("item");
        // Example: a value that MondayUtils.isId accepts is resolved without a board; a name such
        // as "Task A" first needs the required board to search in.
        RemoteBoard board = MondayUtils.isId(item) ? null : getRequiredBoard();
        return itemHelper.getItem(board, item, true);
    }

    protected RemoteSubitem getRequiredSubitem() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String item = getRequiredString("subitem", "name");
        // Same id-or-name rule one level down: a subitem name needs its parent item, resolved with
        // required true.
        RemoteItem parentItem = MondayUtils.isId(item) ? null : getParentItem(true);
        return subitemHelper.getRequiredSubitem(parentItem, item);
    }

    protected RemoteItem getParentItem(boolean required) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Blank item gives null; otherwise the item is looked up in the optional board with the
        // given required flag.
        String item = getString("item");
        if (StringUtils.isBlank(item)) {
            return null;
        } else {
            return itemHelper.getItem(getBoard(), item, required);
        }
    }

    @Nullable
    protected RemoteItem getRequiredItemIfSpecified() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Resolves only when item or name is present, and then fully, including the required board
        // for names.
        String item = getStringWithAlternate("item", "name");
        return StringUtils.isBlank(item) ? null : getRequiredItem();
    }

    private RemoteDoc getRequiredDoc() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String docIdOrName = getStringWithAlternate("doc", "name");
        Long docObjectId = getLongOrNull("objectid");
        // Only null is checked here, so a doc or objectid value passes this test even when blank.
        if (docIdOrName == null && docObjectId == null) {
            throw new Exceptions.ParameterClientException("Either doc or objectid must be specified");
        }
        return docHelper.getRequiredDoc(getWorkspace(), docIdOrName, docObjectId);
    }

    protected RemoteGroup getRequiredGroup() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // The group string is read before the board, so a missing group is reported before a
        // missing board.
        String group = getRequiredString("group", "name");
        RemoteBoard board = getRequiredBoard();
        return groupHelper.getRequiredGroup(board, group);
    }

    protected RemoteGroup getToGroup(RemoteBoard toBoard) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Blank toGroup puts the item in the target board's top group; otherwise that group must
        // exist on the target board.
        String group = getString("toGroup");
        if(StringUtils.isBlank(group)) {
            return toBoard.getTopGroup();
        } else {
            return groupHelper.getRequiredGroup(toBoard, group);
        }
    }

    /**
     * Returns null when no group option is given; the board is required only when a group is
     * given.
     */
    protected RemoteGroup getGroup() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        RemoteGroup group = null;
        String groupString = getStringOrNull("group");
        if (groupString != null) {
            RemoteBoard board = getRequiredBoard();
            group = groupHelper.getRequiredGroup(board, groupString);
        }
        return group;
    }

    protected RemoteColumn getRequiredColumn() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String column = getRequiredString("column", "name");
        RemoteBoard board = getRequiredBoard();
        return columnHelper.getRequiredColumn(board, column);
    }

    protected RemoteColumn getRequiredFilesColumn(RemoteBoard board) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        return getRequiredColumnOfType(board, ColumnType.FILES);
    }

    /**
     * Example: with FILES, the type name is "files"; without a column option the board must have
     * exactly one such column, so two give "Multiple files columns found" and none gives "No files
     * column found".
     */
    private RemoteColumn getRequiredColumnOfType(RemoteBoard board, ColumnType columnType) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String colIdOrName = getString("column");
        String columnTypeName = columnType.name().toLowerCase();
        if (StringUtils.isBlank(colIdOrName)) {
            List<RemoteColumn> columnsOfType = columnHelper.getColumnsByType(board, columnType);
            if (columnsOfType.size() > 1) {
                throw new Exceptions.ParameterClientException(MessageFormat.format("Multiple {0} columns found. Please specify a {0} column instead.", columnTypeName));
            }
            if (columnsOfType.isEmpty()) {
                throw new Exceptions.ParameterClientException(MessageFormat.format("No {0} column found. Please create a {0} column before adding assets.", columnTypeName));
            }
            return columnsOfType.get(0);
        }

        // A named column must exist on the board and also have the requested type, or the column
        // name appears quoted in the error.
        RemoteColumn column = columnHelper.getRequiredColumn(board, colIdOrName);
        if (column.getColumnType() != columnType) {
            throw new Exceptions.ParameterClientException(MessageFormat.format("Column {0} is not a {1} column. Please specify a {1} column instead.", CliUtils.quoteString(colIdOrName), columnTypeName));
        }
        return column;
    }

    protected RemoteUser getRequiredUser() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // The name option's value is passed as the second argument, serving as the fallback when
        // user is absent; the lookup is required.
        String user = getString("user", getString("name"));
        return userHelper.getUser(user, true);
    }

    protected RemoteUser getOptionalUser() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String user = getStringOrNull("user");
        // An absent user gives null, in which case the audit log is not limited to one user; a
        // given user must exist.
        return user == null ? null : userHelper.getUser(user, true);
    }

    protected RemoteTeam getRequiredTeam() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String team = getString("team", getString("name"));
        // Same fallback to name as for users, with a required lookup.
        return teamHelper.getTeam(team, true);
    }

    private NotificationHelper.NotificationTarget getRequiredNotificationTarget() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        String boardId = getStringOrNull("board");
        String itemId = getStringOrNull("item");
        String updateOrReplyId = getStringOrNull("update");

        // Precedence is update, then item, then board: with both item and board given, the item id
        // becomes the target, and the item lookup may itself use the board.
        if (updateOrReplyId != null) {
            return NotificationHelper.NotificationTarget.post(getRequiredUpdateOrReply().getId());
        } else if (itemId != null) {
            return NotificationHelper.NotificationTarget.project(getRequiredItem().getId());
        } else if (boardId != null) {
            return NotificationHelper.NotificationTarget.project(getRequiredBoard().getId());
        } else {
            // None of the three options given: the error names all three.
            throw new Exceptions.ParameterClientException(getText(com.galdalin.cli.cli.I18n.error_parameter_required3, "board", "item", "update"));
        }
    }

    private RemoteUpdate getRequiredUpdateOrReply() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The update or reply is looked up within the required item, with name accepted for the
        // item.
        return updateHelper.getUpdateOrReplyById(getRequiredItem(), getRequiredUpdateOrReplyId());
    }

    /**
     * Example: "42" gives 42, "abc" fails with "Update parameter must be a number", and blank or
     * missing fails as required.
     */
    private long getRequiredUpdateOrReplyId() throws Exceptions.ParameterClientException {
        String updateOrReplyId = getStringOrNull("update");
        if (StringUtils.isBlank(updateOrReplyId)) {
            throw new Exceptions.ParameterClientException("Update parameter is required");
        }
        if (!CliUtils.isLong(updateOrReplyId)) {
            throw new Exceptions.ParameterClientException("Update parameter must be a number");
        }
        return CliUtils.getLong(updateOrReplyId, 0L);
    }

    @Override
    public int getLimitParameter() {
        // Reads limit as an int, unlike the boxed getInteger used by some RUNFROM cases.
        return getInt("limit");
    }

    protected boolean doContinue() {
        // Passed to the remove and like actions as their continue flag.
        return getFlag("continue");
    }

    /**
     * Override to handle case of getAccessToken where, of course, the token
     * doesn't already exist.
     * @throws Exceptions.ClientException if a problem
     */
    @Override
    public void verifyRequiredToken() throws Exceptions.ClientException {
        // The superclass check is skipped both for GETACCESSTOKEN and when there is no action
        // metadata.
        ActionMetadata metadata = getActionMetadata();
        if (metadata != null && Action.toAction(metadata.getName()) != Action.GETACCESSTOKEN) {
            super.verifyRequiredToken();
        }
    }

    /**
     * Static guard for a parent entity; null means an unexpected state and ends the action with a
     * ClientException.
     */
    public static void verifyRequiredParent(MondayEntity<?> parent, String entityString) throws Exceptions.ClientException {
        if (parent == null) {
            throw new Exceptions.ClientException("Unexpected problem with " + entityString +
                        " being null. Report to Vendor Support.");
        }
    }

    /**
     * Chooses the version, prints the query and version in verbose mode, then asks the repository;
     * if the returned query's version differs from the one asked for, a notice is always printed,
     * verbose or not.
     */
    public VersionedQuery findQuery(@Nonnull Query query, @Nullable ApiVersion forcedApiVersion) throws Exceptions.ClientException {
        ApiVersion apiVersionToUse = getApiVersionToUse(forcedApiVersion);
        if (getVerbose()) {
            String suffix = " (" + apiVersionToUse + ")";
            getOut().println("Query: " + query + suffix);
        }
        VersionedQuery versionedQuery = queryRepository.find(query, apiVersionToUse);
        if (versionedQuery.getVersion() != apiVersionToUse) {
            String msg = String.format(
                    "Query \"%s\" not found for version %s, falling back to older api %s",
                    query,
                    apiVersionToUse,
                    versionedQuery.getVersion().getName()
            );
            getOut().println(msg);
        }
        return versionedQuery;
    }

    /**
     * Gets the api version to use for this action.
     * @param forcedApiVersion the override value to use if present
     * @return the version to use
     */
    @Nonnull
    public ApiVersion getApiVersionToUse(ApiVersion forcedApiVersion) {
        // Precedence: the forced version, then the version from Options, then the stable version,
        // so the result is never null.
        return Optional.ofNullable(forcedApiVersion)
                .or(()-> Options.mondayApiVersion(this))
                .orElseGet(ApiVersion::stableVersion);
    }

    /**
     * Gets the api version to use for this action.
     * @return the version to use
     */
    @Nonnull
    public ApiVersion getApiVersionToUse() {
        // Same rules without a forced version: the options value or the stable version.
        return getApiVersionToUse(null);
    }

    public EntityToStringMapper getToStringMapper() {
        // Built once in the constructor; its value mapper is the one shared by the column parser,
        // item copier and doc helper.
        return toStringMapper;
    }
}
