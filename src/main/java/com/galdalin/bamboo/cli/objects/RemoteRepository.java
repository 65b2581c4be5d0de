/*
 * Models one repository, optionally owned by a plan, whose settings are a map of field names to
 * string values. Most accessors reach those settings through getFieldValue, which matches keys by
 * substring. getAlias works out the repository kind from the plugin-key field, or else from key
 * prefixes. getScmType and getCredentialsId then branch on that kind. The replacement, pretty and
 * CSV outputs all read through these same getters, so a change to alias detection changes every
 * output.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.bamboo.cli.helpers.RepositoryHelper;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FieldUtilities;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Object to hold information about each repository.
 *
 */
public class RemoteRepository extends IdNameEntity {
  protected RemotePlan plan;
  protected Map<String, String> fields;
  protected String scmType;

  public RemoteRepository(RemotePlan plan, Long id, String name) {
    super(id, name);
    this.plan = plan;
  }

  /**
   * Adds four entries to the caller's map. Type and alias become empty strings rather than nulls
   * when they can't be worked out.
   */
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("repository", getName());
    replaceMap.put("repositoryId", Long.toString(getId()));
    replaceMap.put("repositoryType", getScmTypeAsString());
    replaceMap.put("repositoryAlias", getAliasAsString());
  }

  /**
   * The plan lines appear only when a plan is set. Type and alias are left out when blank. The
   * fields are listed one indent level deeper under the Fields label.
   */
  @Override
  public void appendFormattedOutput(StringBuilder buf) {
    PrettyUtils.appendLine(buf, "Id", getId());
    PrettyUtils.appendLine(buf, "Name", getName());
    if (getPlan() != null) {
      PrettyUtils.appendLine(buf, "Plan", getPlan().getKey());
      PrettyUtils.appendLine(buf, "Plan name", getPlan().getName());
    }
    PrettyUtils.appendLineNotBlank(buf, "Type", getScmType());
    PrettyUtils.appendLineNotBlank(buf, "Alias", getAliasAsString());
    PrettyUtils.appendLine(buf, "Fields", "");
    FieldUtilities.appendFields(buf, getFields(), 1);
  }

  public static void appendCsvHeader(StringBuilder buf) {
    buf.append("\"Plan\",\"Id\",\"Name\",\"Type\",\"Alias\"");
  }

  /**
   * Writes the same five columns as appendCsvHeader. The plan column is empty for a repository
   * with no plan. The last value uses the variant without a comma so the row ends there.
   */
  public void appendCsv(StringBuilder buf) {
    CliUtils.appendDoubleQuoteStringWithComma(buf, getPlan() == null ? "" : getPlan().getKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, Long.toString(getId()));
    CliUtils.appendDoubleQuoteStringWithComma(buf, getName());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getScmType());
    CliUtils.appendDoubleQuoteString(buf, getAliasAsString());
  }

  public RemotePlan getPlan() {
    return plan;
  }

  public void setPlan(RemotePlan plan) {
    this.plan = plan;
  }

  /**
   * True only when a plan is attached and its key is not blank, so a plan object with an empty key
   * still counts as no plan.
   */
  public boolean isPlanRepository() {
    return plan != null && StringUtils.isNotBlank(getPlan().getKey());
  }

  /**
   * Works the value out from the alias only while the field is null, then keeps it. Once set,
   * later changes to the fields don't change it. An unrecognised alias leaves the value null, so
   * it is worked out again on every call.
   */
  public String getScmType() {
    if (scmType == null) {
      RepositoryHelper.REPOSITORY_ALIAS alias = getAlias();
      if (alias != null) {
        switch (alias) {
          case GIT:
          case BITBUCKET_CLOUD:
          case BITBUCKET_SERVER:
            scmType = "GIT";
            break;
          case MERCURIAL:
            scmType = "HG";
            break;
        }
      }
    }
    return scmType;
  }

  public String getScmTypeAsString() {
    return getScmType() == null ? "" : getScmType();
  }

  public void setScmType(String scmType) {
    this.scmType = scmType;
  }

  public Map<String, String> getFields() {
    return fields;
  }

  public void setFields(Map<String, String> fields) {
    this.fields = fields;
  }

  /**
   * Computed fresh on each call and never cached. It returns null when there are no fields, or
   * when neither the plugin key nor any key prefix is recognised.
   */
  public RepositoryHelper.REPOSITORY_ALIAS getAlias() {
    RepositoryHelper.REPOSITORY_ALIAS alias = null;
    if (getFields() != null) {
      alias = RepositoryHelper.REPOSITORY_ALIAS.toRepositoryAlias(getFields().get("repositoryPluginKey"));
      if (alias == null) {
        // Fall back to guessing the alias from the field key prefixes
        for (String key : getFields().keySet()) {
          if (key.startsWith("repository.bitbucket.")) {
            alias = RepositoryHelper.REPOSITORY_ALIAS.BITBUCKET_CLOUD;
            break;
          }
          if (key.startsWith("repository.stash.")) {
            alias = RepositoryHelper.REPOSITORY_ALIAS.BITBUCKET_SERVER;
            break;
          }
          if (key.startsWith("repository.git.")) {
            alias = RepositoryHelper.REPOSITORY_ALIAS.GIT;
            break;
          }
          if (key.startsWith("repository.hg.")) {
            alias = RepositoryHelper.REPOSITORY_ALIAS.MERCURIAL;
            break;
          }
        }
      }
    }

    return alias;
  }

  public String getAliasAsString() {
    RepositoryHelper.REPOSITORY_ALIAS alias = getAlias();
    return alias == null ? "" : alias.toString();
  }

  public String getAccessLevel() {
    return getFieldValue("accessLevel");
  }

  public String getBranch() {
    return getFieldValue("branch");
  }

  public String getRepository() {
    return getFieldValue("bitbucket_repository");
  }

  public String getRepositoryUrl() {
    return getFieldValue("repositoryUrl");
  }

  /**
   * Only the exact lowercase string true counts. A missing field or a value like TRUE gives false.
   */
  public boolean getQuietPeriodEnabled() {
    return "true".equals(getFieldValue("repository.common.quietPeriod.enabled"));
  }

  public Integer getQuietPeriodMaxRetries() {
    return getIntegerFieldValue("repository.common.quietPeriod.maxRetries");
  }

  public Integer getQuietPeriodPeriod() {
    return getIntegerFieldValue("repository.common.quietPeriod.period");
  }

  public boolean getUseShallowClones() {
    return "true".equals(getFieldValue("repository.bitbucket.git.useShallowClones"));
  }

  /**
   * The leading dot lets this match any key ending in a form such as
   * repository.git.commandTimeout, whatever its prefix.
   */
  public Integer getCommandTimeout() {
    return getIntegerFieldValue(".commandTimeout");
  }

  /**
   * Picks the credential field from the alias and its authentication setting. Git needs an exact
   * SSH_KEYPAIR, while Bitbucket Cloud accepts any type containing SSH. Mercurial reads a
   * differently named authentication field. Any other alias, or an unmatched authentication type,
   * gives null.
   */
  public Long getCredentialsId(RepositoryHelper.REPOSITORY_ALIAS alias) {
    String credentials = null;
    if (alias != null) {
      String authenticationType = null;
      switch (alias) {
        case GIT:
          authenticationType = getFieldValue("authenticationType");
          if ("PASSWORD".equals(authenticationType)) {
            credentials = getFieldValue("passwordSharedCredentials");
          } else if ("SSH_KEYPAIR".equals(authenticationType)) {
            credentials = getFieldValue("sshSharedCredentials");
          }
          break;
        case BITBUCKET_CLOUD:
          authenticationType = getFieldValue("authenticationType");
          if ("PASSWORD".equals(authenticationType)) {
            credentials = getFieldValue("passwordSharedCredentials");
          } else if (authenticationType != null && authenticationType.contains("SSH")) {
            credentials = getFieldValue("sshCredentials");
          }
          break;
        case MERCURIAL:
          authenticationType = getFieldValue("authentication");
          if ("PASSWORD".equals(authenticationType)) {
            credentials = getFieldValue("password_sharedCredentials");
          } else if ("SSH_PROXY".equals(authenticationType)) {
            credentials = getFieldValue("ssh_proxy_sharedCredentials");
          }
      }
    }

    // The text is converted with null as the fallback, so a missing credential field returns null
    // instead of a number.
    return credentials == null ? null : CliUtils.getLong(credentials, null);
  }

  // Returns the value of the last field whose key contains the given text
  public String getFieldValue(String key) {
    // Matching is by substring, so branch also matches a key such as repository.git.branch. When
    // several keys match, the one seen last in iteration order wins.
    String value = null;
    if (getFields() != null) {
      for (String field : getFields().keySet()) {
        if (field.contains(key)) {
          value = getFields().get(field);
        }
      }
    }

    return value;
  }

  /**
   * Returns null when the field is missing, with null passed as the fallback for the conversion.
   */
  public Integer getIntegerFieldValue(String key) {
    return CliUtils.getInteger(getFieldValue(key), null);
  }
}
