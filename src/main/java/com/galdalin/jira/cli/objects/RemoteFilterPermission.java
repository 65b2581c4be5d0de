/*
 * Builds one sharing permission of a filter from a JSON object and links in any user, group,
 * project or role sub-object it contains. The view and edit flags come from the JSON when present;
 * otherwise they are taken from whether the caller is reading edit permissions. The three-argument
 * constructor also links the owning filter and turns edit on when the permission's user owns that
 * filter. setReplacementVariables and appendCsv both read the filter, so an object built with the
 * two-argument constructor needs setFilter first. The nested enum groups type spellings that name
 * the same kind of audience.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteFilterPermission extends IdEntity {

  public static final String PERMISSION_VIEW = "view";
  public static final String PERMISSION_EDIT = "edit";
  public static final String TYPE_PROJECT_ROLE = "projectRole";

  protected RemoteFilter filter;
  protected String type;
  protected Boolean view;
  protected Boolean edit;
  protected RemoteProject project;
  protected RemoteProjectRole role;
  protected RemoteUser user;
  protected RemoteGroup group;

  public RemoteFilterPermission(JSONObject json, boolean isEditPermission) {
    super(json);

    type = JsonUtils.getString(json, "type");
    // An explicit flag in the JSON wins, and only a missing one falls back to the list being read.
    // For example, JSON with neither key and isEditPermission true gives view false and edit true;
    // with isEditPermission false it gives view true and edit false.
    if (JsonUtils.getBooleanOrNull(json, PERMISSION_VIEW) != null) {
      view = JsonUtils.getBooleanOrNull(json, PERMISSION_VIEW);
    } else {
      view = !isEditPermission;
    }
    if (JsonUtils.getBooleanOrNull(json, PERMISSION_EDIT) != null) {
      edit = JsonUtils.getBooleanOrNull(json, PERMISSION_EDIT);
    } else {
      edit = isEditPermission;
    }

    if (JsonUtils.getJson(json, "user") != null) {
      user = new RemoteUser(JsonUtils.getJson(json, "user"));
    }
    if (JsonUtils.getJson(json, "group") != null) {
      group = new RemoteGroup(JsonUtils.getJson(json, "group"));
    }
    if (JsonUtils.getJson(json, "project") != null) {
      project = new RemoteProject(JsonUtils.getJson(json, "project"));
    }
    // A role sub-object overrides whatever "type" the JSON carried and sets it to projectRole,
    // even when a project sub-object is also present.
    if (JsonUtils.getJson(json, "role") != null) {
      role = new RemoteProjectRole(JsonUtils.getJson(json, "role"));
      type = TYPE_PROJECT_ROLE;
    }
  }

  /**
   * When the parsed permission has a user, the filter and its owner must be non-null, because the
   * owner's user id is compared ignoring case.
   */
  public RemoteFilterPermission(JSONObject json, boolean isEditPermission, RemoteFilter filter) {
    this(json, isEditPermission);
    this.filter = filter;

    // if the filter's owner is the user of this permission, manually set edit to true
    if (getUser() != null && getUser().getUserId().equalsIgnoreCase(filter.getOwner().getUserId())) {
      setEdit(true);
    }
  }

  @Override
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("filter", filter.getName());
    replaceMap.put("filterId", filter.getIdString());
    replaceMap.put("permissionId", getIdString());
  }

  /**
   * The eleven header columns line up one for one with the eleven values that appendCsv writes.
   */
  public static void appendCsvHeader(StringBuilder builder) {
    builder.append(
        "\"Filter\",\"Filter Name\",\"Id\",\"Type\",\"View\",\"Edit\",\"User\",\"User Name\",\"Group\",\"Project\",\"Project Role\"");
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, filter.getIdString());
    CliUtils.appendDoubleQuoteStringWithComma(builder, filter.getName());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
    CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isView()));
    CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isEdit()));
    CliUtils.appendDoubleQuoteStringWithComma(builder, user == null ? null : user.getUserId());
    CliUtils.appendDoubleQuoteStringWithComma(builder, user == null ? null : user.getDisplayName());
    CliUtils.appendDoubleQuoteStringWithComma(builder, group == null ? null : group.getName());
    CliUtils.appendDoubleQuoteStringWithComma(builder, project == null ? null : project.getKey());
    CliUtils.appendDoubleQuoteString(builder, role == null ? null : role.getName());
  }

  public enum PERMISSION_TYPE {
    USER, GROUP, PROJECT, PROJECTROLE, ROLE, ANY, LOGGEDIN, AUTHENTICATED, ANONYMOUS, ANYONE, GLOBAL;

    /**
     * Upper-cases the text and then looks up the constant. Any exception, whether from null input
     * or from an unknown name, gives null. For example, "projectRole" maps to PROJECTROLE.
     */
    public static PERMISSION_TYPE toPermissionType(String type) {
      try {
        return Enum.valueOf(PERMISSION_TYPE.class, type.toUpperCase());
      } catch (Exception exception) {
        return null;
      }
    }

    public static boolean isValidType(String type) {
      if (toPermissionType(type) != null) {
        return true;
      }
      return false;
    }

    /**
     * Two types match when both fall in the same alias group: GLOBAL/ANYONE/ANONYMOUS,
     * AUTHENTICATED/LOGGEDIN/ANY or PROJECTROLE/ROLE, or when both are PROJECT, GROUP or USER.
     * Unknown or null types never match, not even each other, because they map to null. For
     * example, "anyone" and "global" give true.
     */
    public static boolean isSamePermissionType(String type1, String type2) {
      PERMISSION_TYPE ptype1 = toPermissionType(type1);
      PERMISSION_TYPE ptype2 = toPermissionType(type2);

      if ((GLOBAL.equals(ptype1) || ANYONE.equals(ptype1) || ANONYMOUS.equals(ptype1))
          && (GLOBAL.equals(ptype2) || ANYONE.equals(ptype2) || ANONYMOUS.equals(ptype2))) {
        return true;
      }

      if ((AUTHENTICATED.equals(ptype1) || LOGGEDIN.equals(ptype1) || ANY.equals(ptype1))
          && (AUTHENTICATED.equals(ptype2) || LOGGEDIN.equals(ptype2) || ANY.equals(ptype2))) {
        return true;
      }

      if ((PROJECTROLE.equals(ptype1) || ROLE.equals(ptype1))
          && (PROJECTROLE.equals(ptype2) || ROLE.equals(ptype2))) {
        return true;
      }

      if (PROJECT.equals(ptype1) && PROJECT.equals(ptype2)) {
        return true;
      }
      if (GROUP.equals(ptype1) && GROUP.equals(ptype2)) {
        return true;
      }
      if (USER.equals(ptype1) && USER.equals(ptype2)) {
        return true;
      }

      return false;
    }
  }

  public RemoteFilter getFilter() {
    return filter;
  }

  public void setFilter(RemoteFilter filter) {
    this.filter = filter;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * View is reported when the view flag is set, or when edit is set and the type is not "user"
   * (ignoring case). For example, a group permission with view false and edit true reports true,
   * while a user permission with the same flags reports false.
   */
  public Boolean isView() {
    return view || (isEdit() && !PERMISSION_TYPE.USER.toString().equalsIgnoreCase(getType()
    )) || view;
  }

  public void setView(Boolean view) {
    this.view = view;
  }

  public Boolean isEdit() {
    return edit;
  }

  public void setEdit(Boolean edit) {
    this.edit = edit;
  }

  public RemoteProject getProject() {
    return project;
  }

  public void setProject(RemoteProject project) {
    this.project = project;
  }

  public RemoteProjectRole getRole() {
    return role;
  }

  public void setRole(RemoteProjectRole role) {
    this.role = role;
  }

  public RemoteUser getUser() {
    return user;
  }

  public void setUser(RemoteUser user) {
    this.user = user;
  }

  public RemoteGroup getGroup() {
    return group;
  }

  public void setGroup(RemoteGroup group) {
    this.group = group;
  }
}
