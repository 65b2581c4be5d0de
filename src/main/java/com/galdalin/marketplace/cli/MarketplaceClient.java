/*
 * Dispatches marketplace command-line actions to per-area helper objects and turns their output
 * into results. handleActionRequest first lets the superclass try the action, then calls
 * handleRequest, which returns text that is wrapped as a success result. Actions that build their
 * own ExitResult, currently only the tag list, are handled last. handleRequest also defers to its
 * superclass first, and it returns null for actions it does not recognise, so null always means
 * "not handled here". Helpers are created on first use and cached in fields, and each is handed
 * this client. The protected parameter methods at the end validate and normalise options such as
 * hosting, last-updated, category and own before the helpers receive them.
 */
package com.galdalin.marketplace.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.marketplace.cli.helpers.AppHelper;
import com.galdalin.marketplace.cli.helpers.AssetHelper;
import com.galdalin.marketplace.cli.helpers.ExportHelper;
import com.galdalin.marketplace.cli.helpers.GeneralHelper;
import com.galdalin.marketplace.cli.helpers.HistoryHelper;
import com.galdalin.marketplace.cli.helpers.LicenseHelper;
import com.galdalin.marketplace.cli.helpers.MetricHelper;
import com.galdalin.marketplace.cli.helpers.PriceHelper;
import com.galdalin.marketplace.cli.helpers.PromotionHelper;
import com.galdalin.marketplace.cli.helpers.ReviewHelper;
import com.galdalin.marketplace.cli.helpers.TagHelper;
import com.galdalin.marketplace.cli.helpers.TransactionHelper;
import com.galdalin.marketplace.cli.helpers.VendorContactHelper;
import com.galdalin.marketplace.cli.helpers.VendorHelper;
import com.galdalin.marketplace.cli.helpers.VersionHelper;
import com.galdalin.marketplace.cli.objects.FeedbackType;
import com.galdalin.marketplace.cli.objects.Hosting;
import com.galdalin.marketplace.cli.objects.ImageType;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteVersion;
import com.galdalin.marketplace.cli.requesthelpers.ApiRequestHelper;
import com.galdalin.marketplace.cli.requesthelpers.RequestHelper;
import com.galdalin.marketplace.cli.requesthelpers.SearchRequestHelper;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MarketplaceClient extends DefaultRemoteClient
{
	/**
	 * Every helper field starts null and is filled by its getter on first call; code in this class
	 * always goes through the getters, never the fields directly.
	 */
	protected GeneralHelper						generalHelper;

	protected VendorHelper						vendorHelper;
	protected VendorContactHelper			vendorContactHelper;
	protected LicenseHelper						licenseHelper;
	protected TransactionHelper				transactionHelper;
	protected AppHelper								appHelper;
	protected VersionHelper						versionHelper;
	protected PriceHelper							priceHelper;
	protected PromotionHelper					promotionHelper;
	protected MetricHelper						metricHelper;
	protected HistoryHelper						historyHelper;
	protected ReviewHelper						reviewHelper;
	protected AssetHelper							assetHelper;
	protected ExportHelper						exportHelper;
	protected TagHelper								tagHelper;

	/**
	 * Service path given to RequestHelper and also reported by getDefaultServiceExtension, so both
	 * stay consistent.
	 */
	public static final String				DEFAULT_SERVICE					= "/rest/2";

	public MarketplaceClient(final Base base)
	{
		super(base);
	}

	@Override
	public RequestHelper getRequestHelper()
	{
		// A new RequestHelper is built on every call instead of being cached; renderRequest uses
		// this getter too.
		return new RequestHelper(this, DEFAULT_SERVICE);
	}

	public ApiRequestHelper getApiRequestHelper()
	{
		// Uses an empty service path instead of DEFAULT_SERVICE.
		return new ApiRequestHelper(this, "");
	}

	public SearchRequestHelper getSearchRequestHelper()
	{
		return new SearchRequestHelper(this);
	}

	@Override
	public String getDefaultServiceExtension()
	{
		return DEFAULT_SERVICE;
	}

	public GeneralHelper getGeneralHelper()
	{
		// Created on first request and reused afterwards; every helper getter below follows the
		// same pattern.
		if (generalHelper == null) generalHelper = new GeneralHelper(this);
		return generalHelper;
	}

	public VendorHelper getVendorHelper()
	{
		if (vendorHelper == null) vendorHelper = new VendorHelper(this);
		return vendorHelper;
	}

	public VendorContactHelper getVendorContactHelper()
	{
		if (vendorContactHelper == null) vendorContactHelper = new VendorContactHelper(this);
		return vendorContactHelper;
	}

	public LicenseHelper getLicenseHelper()
	{
		if (licenseHelper == null) licenseHelper = new LicenseHelper(this);
		return licenseHelper;
	}

	public TransactionHelper getTransactionHelper()
	{
		if (transactionHelper == null) transactionHelper = new TransactionHelper(this);
		return transactionHelper;
	}

	public AppHelper getAppHelper()
	{
		if (appHelper == null) appHelper = new AppHelper(this);
		return appHelper;
	}

	public VersionHelper getVersionHelper()
	{
		if (versionHelper == null) versionHelper = new VersionHelper(this);
		return versionHelper;
	}

	public PriceHelper getPriceHelper()
	{
		if (priceHelper == null) priceHelper = new PriceHelper(this);
		return priceHelper;
	}

	public PromotionHelper getPromotionHelper()
	{
		if (promotionHelper == null) promotionHelper = new PromotionHelper(this);
		return promotionHelper;
	}

	public MetricHelper getMetricHelper()
	{
		if (metricHelper == null) metricHelper = new MetricHelper(this);
		return metricHelper;
	}


	public HistoryHelper getHistoryHelper()
	{
		if (historyHelper == null) historyHelper = new HistoryHelper(this);
		return historyHelper;
	}

	public ReviewHelper getReviewHelper()
	{
		if (reviewHelper == null) reviewHelper = new ReviewHelper(this);
		return reviewHelper;
	}

	public AssetHelper getAssetHelper()
	{
		if (assetHelper == null) assetHelper = new AssetHelper(this);
		return assetHelper;
	}

	public ExportHelper getExportHelper()
	{
		if (exportHelper == null) exportHelper = new ExportHelper(this);
		return exportHelper;
	}

	public TagHelper getTagHelper()
	{
		if (tagHelper == null) tagHelper = new TagHelper(this);
		return tagHelper;
	}

	@Override
	public String getClientName()
	{
		return "marketplace";
	}

	@Override
	public String getServer()
	{
		// Holds the same text as Constants.MARKETPLACE_SERVER_URL, written out here instead of
		// referencing the constant.
		return "https://marketplace.atlassian.com";
	}

	@Override
	public ExitResult handleActionRequest() throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// A non-null result means the superclass already handled the action, so it is returned
		// unchanged.
		ExitResult result = super.handleActionRequest();
		if (result != null) return result;

		// Actions handled by handleRequest produce text, which becomes a SUCCESS exit result; null
		// means the action is not one of them.
		String message = handleRequest(getActionMetadata().getName());
		if (message != null) return new ExitResult(ExitCode.SUCCESS, message);

		// Actions that return an ExitResult directly are checked last; only GETTAGLIST is handled,
		// and every other action falls through.
		Action action = Action.toAction(getActionMetadata().getName());
		if (action != null)
		{
			switch (action)
			{
				case GETTAGLIST:
					return getTagHelper().getTagList(
							getInteger("limit"),
							getRegexPattern(),
							getSelectHelper());
				default:
					break;
			}
		}

		// Null tells the caller that this client did not recognise the action.
		return null;
	}

	@Override
	public String handleRequest(String actionString) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Superclass actions take precedence over the actions of this class.
		String result = super.handleRequest(actionString);
		if (result != null) return result;

		Action action = Action.toAction(actionString);
		// An action name with no matching Action value ends handling here with null.
		if (action == null) return null;
		switch (action)
		{
			case GETAPPLICATIONLIST:
			{
				return getGeneralHelper().getApplicationList(
					getLimitParameter(),
					getRegexPattern());
			}
			case GETVENDOR:
			{
				return getVendorHelper().getVendor(
					getRequiredString("vendor"));
			}
			case GETVENDORLIST:
			{
				return getVendorHelper().getVendorList(
					getFlag("hasPublicApps"),
					getInteger("outputFormat"),
					getOptionValue("text"),
					getOwnOption(),
					getLimitParameter(),
					getRegexPattern());
			}
			case RUNFROMVENDORLIST:
			{
				// Every run-from case calls runFromSetUp before its helper call, though some read
				// their parameters first.
				runFromSetUp();

				return getVendorHelper().runFromVendorList(
					getOptionValue("text"),
					getOwnOption(),
					getLimitParameter(),
					getRegexPattern());
			}

			case ADDVENDORCONTACT:
			{
				return getVendorContactHelper().addVendorContact(
					getRequiredString("vendor"),
					getRequiredString("name"),
					getArrayParameter("role", true, true),
					getArrayParameter("permission", true, true));
			}
			case REMOVEVENDORCONTACT:
			{
				return getVendorContactHelper().removeVendorContact(
					getRequiredString("vendor"),
					getRequiredString("name"),
					getFlag("continue"));
			}
			case GETVENDORCONTACTLIST:
			{
				return getVendorContactHelper().getVendorContactList(
					getRequiredString("vendor"),
					getLimitParameter(),
					getRegexPattern());
			}
			case GETLICENSE:
			{
				// The password check runs before any helper call; the other licence, transaction,
				// install-history, promotion and sales-metric cases do the same.
				verifyRequiredPassword();

				return getLicenseHelper().getLicense(
					getRequiredString("vendor"),
					getRequiredString("licenseId"),
					getDateFormatHelper());
			}
			case GETLICENSELIST:
			{
				verifyRequiredPassword();

				return getLicenseHelper().getLicenseList(
					getRequiredString("vendor"),
					getLastUpdatedParameter(),
					getString("app"),
					getString("hosting"),
					getString("search"),
					getString("startDate"),
					getString("endDate"),
					getLimitParameter(),
					getRegexPattern(),
					getDateFormatHelper());
			}
			case RUNFROMLICENSELIST:
			{
				runFromSetUp();

				return getLicenseHelper().runFromLicenseList(
					getRequiredString("vendor"),
					getLastUpdatedParameter(),
					getString("app"),
					getString("hosting"),
					getString("search"),
					getString("startDate"),
					getString("endDate"),
					getLimitParameter(),
					getRegexPattern());
			}
			case GETTRANSACTION:
			{
				verifyRequiredPassword();

				return getTransactionHelper().getTransaction(
					getRequiredString("vendor"),
					getRequiredString("transactionId"),
					getDateFormatHelper());
			}
			case GETTRANSACTIONLIST:
			{
				verifyRequiredPassword();

				return getTransactionHelper().getTransactionList(
					getRequiredString("vendor"),
					getLastUpdatedParameter(),
					getString("app"),
					getString("hosting"),
					getString("search"),
					getString("startDate"),
					getString("endDate"),
					getLimitParameter(),
					getRegexPattern(),
					getDateFormatHelper());
			}
			case RUNFROMTRANSACTIONLIST:
			{
				runFromSetUp();

				return getTransactionHelper().runFromTransactionList(
					getRequiredString("vendor"),
					getLastUpdatedParameter(),
					getString("app"),
					getString("hosting"),
					getString("search"),
					getString("startDate"),
					getString("endDate"),
					getLimitParameter(),
					getRegexPattern());
			}
			case GETAPPLIST:
			{
				verifyRequired("vendor", "searchType", "search");

				String vendorName = getStringOrNull("vendor");
				// With a vendor the search type is null, so searchType is ignored; without one the
				// type comes from searchType, defaulting to BRIEF.
				SearchRequestHelper.TYPE type =
						vendorName != null ? null : SearchRequestHelper.TYPE.toType(getString("searchType", "BRIEF"));
				// Only BRIEF makes search mandatory; for example, with a vendor given, type is
				// null, BRIEF.equals(null) is false and search stays optional.
				String search = SearchRequestHelper.TYPE.BRIEF.equals(type) ? getRequiredString("search") : getString("search");
				return getAppHelper().getAppList(
						vendorName,
						type,
						search,
						getLastUpdatedParameter(),
						getFlag("includeArchived"),
						getFlag("includePrivate"),
						getFlag("excludePublic"),
						getFlag("onlyAtlassianPaid"),
						getLimitParameter(),
						getRegexPattern(),
						getInteger("outputFormat"),
						true,
						getDateFormatHelper());
			}
			case RUNFROMAPPLIST:
			{
				String vendorName = getStringOrNull("vendor");
				// Unlike GETAPPLIST, the group check here only runs when no vendor was given.
				if (vendorName == null)
				{
					verifyRequired("vendor", "searchType", "search");
				}
				SearchRequestHelper.TYPE type =
						vendorName != null ? null : SearchRequestHelper.TYPE.toType(getString("searchType", "BRIEF"));
				String search = SearchRequestHelper.TYPE.BRIEF.equals(type) ? getRequiredString("search") : getString("search");
				// Setup runs only after the type and search checks pass, so a missing search fails
				// before any run-from preparation.
				runFromSetUp();

				return getAppHelper().runFromAppList(
					vendorName,
					type,
					search,
					getLastUpdatedParameter(),
					getFlag("includeArchived"),
					getFlag("includePrivate"),
					getFlag("excludePublic"),
					getFlag("onlyAtlassianPaid"),
					getLimitParameter(),
					getRegexPattern());
			}
			case GETAPP:
			{
				return getAppHelper().getApp(
					getRequiredApp(),
					getDateFormatHelper());
			}
			case GETAPPPRIVACYANDSECURITY:
			{
				return getAppHelper().getAppPrivacyAndSecurity(getRequiredApp());
			}
			case UPDATEFIELDS:
			{
				// The token check runs before either app lookup below.
				verifyRequiredToken();

				RemoteApp app = getRequiredApp();
				// getRequiredApp is called a second time in this argument list, so the app lookup
				// runs twice for one request.
				return getAppHelper().updateFields(getRequiredApp(), getVersionOrNull(app));
			}
			case GETAPPFEEDBACKLIST:
			{
				verifyRequired("vendor", "app");
				return getAppHelper().getAppFeedbackList(
					getStringOrNull("vendor"),
					getString("app"),
					getHostingParameter(),
					FeedbackType.validate(getString("type")),
					getLimitParameter(),
					getRegexPattern(),
					getDateFormatHelper());
			}
			case GETINSTALLHISTORYLIST:
			{
				verifyRequiredPassword();

				return getHistoryHelper().getInstallHistoryList(
					getString("vendor"),
					getRequiredString("app"),
					getString("type"),
					getString("startDate"),
					getString("endDate"),
					getLimitParameter(),
					getDateFormatHelper());
			}
			case GETREVIEW:
			{
				return getReviewHelper().getReview(
					getString("vendor"),
					getRequiredString("app"),
					getRequiredString("reviewId"));
			}
			// Both action names share one implementation and the same parameters.
			case GETAPPREVIEWLIST:
			case GETREVIEWLIST:
			{
				return getReviewHelper().getReviewList(
					getString("vendor"),
					getRequiredString("app"),
					getLimitParameter(),
					getRegexPattern());
			}
			case RUNFROMREVIEWLIST:
			{
				runFromSetUp();

				return getReviewHelper().runFromReviewList(
					getString("vendor"),
					getRequiredString("app"),
					getLimitParameter(),
					getRegexPattern());
			}
			case ADDVERSION:
			{
				verifyRequired("hosting", "name");

				return getVersionHelper().addVersion(
					getString("vendor"),
					getRequiredString("app"),
					getRequiredString("version"),
					getHostingParameter(),
					getRequiredString("url"),
					getString("name"));
			}
			case GETVERSION:
			{
				return getVersionHelper().getVersion(
					getRequiredApp(),
					getString("version"),
					getHostingParameter(),
					getFlag("includePrivate"),
					getFlag("excludePublic"),
					getInteger("outputFormat"),
					getDateFormatHelper());
			}
			case GETVERSIONLIST:
			{
				// app @all makes vendor required
				String appKey = getRequiredString("app");
				// The match ignores case, so app @ALL also makes vendor required, while app myapp
				// leaves vendor optional.
				String vendorName = appKey.equalsIgnoreCase("@all") ? getRequiredString("vendor") : getString("vendor");

				return getVersionHelper().getVersionList(
					vendorName,
					appKey,
					getLastUpdatedParameter(),
					getString("hosting"),
					getFlag("includePrivate"),
					getFlag("excludePublic"),
					getFlag("onlyAtlassianPaid"),
					getLimitParameter(),
					getRegexPattern(),
					getDateFormatHelper());
			}
			case RUNFROMVERSIONLIST:
			{
				// app @all makes vendor required
				String appKey = getRequiredString("app");
				String vendorName = appKey.equalsIgnoreCase("@all") ? getRequiredString("vendor") : getString("vendor");

				runFromSetUp();

				return getVersionHelper().runFromVersionList(
					vendorName,
					appKey,
					getLastUpdatedParameter(),
					getString("hosting"),
					getFlag("includePrivate"),
					getFlag("excludePublic"),
					getFlag("onlyAtlassianPaid"),
					getLimitParameter(),
					getRegexPattern(),
					getDateFormatHelper());
			}
			case GETPRICINGINFO:
			{
				return getPriceHelper().getPricingInfo(
					getString("vendor"),
					getRequiredString("app"),
					getString("hosting").toLowerCase(),
					getCategoryParameter(action),
					getDateFormatHelper());
			}
			case GETPRICE:
			{
				return getPriceHelper().getPrice(
					getString("vendor"),
					getRequiredString("app"),
					getRequiredString("edition"),
					getString("hosting").toLowerCase(),
					getCategoryParameter(action));
			}
			case GETPRICELIST:
			{
				// app @all makes vendor required
				String appKey = getRequiredString("app");
				String vendorName = appKey.equalsIgnoreCase("@all") ? getRequiredString("vendor") : getString("vendor");

				return getPriceHelper().getPriceList(
					vendorName,
					appKey,
					getString("hosting").toLowerCase(),
					getCategoryParameter(action),
					getFlag("includePrivate"),
					getFlag("excludePublic"),
					getLimitParameter(),
					getRegexPattern());
			}
			case SETPRICE:
			{
				return getPriceHelper().setPrice(
					getString("vendor"),
					getRequiredString("app"),
					getRequiredString("hosting").toLowerCase(),
					getCategoryParameter(action));
			}
			case ADDASSET:
			{
				// Both url and file are read as nullable and passed on as-is, so the asset helper
				// decides which source to use.
				verifyRequired("file", "url");
				return getAssetHelper().addAsset(
					getStringOrNull("url"),
					getStringOrNull("file"),
					getString("name"),
					ImageType.to(getString("type")));
			}
			case REMOVEASSET:
			{
				return getAssetHelper().removeAsset(
					getRequiredString("name"),
					getFlag("continue"));
			}
			case GETASSET:
			{
				return getAssetHelper().getAsset(getRequiredString("name"));
			}

			case GETPROMOTIONLIST:
			{
				verifyRequiredPassword();

				// This is the only action that calls getRequiredHostingParameter, so hosting must
				// be present here, while the other promotion actions accept it as optional.
				return getPromotionHelper().getPromotionList(
					getRequiredString("vendor"),
					getString("app"),
					getRequiredHostingParameter(),
					getLimitParameter(),
					getRegexPattern());
			}
			case GETPROMOTIONCODELIST:
			{
				verifyRequiredPassword();

				return getPromotionHelper().getPromotionCodeList(
					getRequiredString("vendor"),
					getHostingParameter(),
					getRequiredString("promotion"));
			}
			case GETPROMOTIONCODEAPPLIST:
			{
				verifyRequiredPassword();

				return getPromotionHelper().getPromotionCodeAppList(
					getRequiredString("vendor"),
					getHostingParameter(),
					getRequiredString("promotion"),
					getString("app"));
			}

			case GETSALESMETRICLIST:
			{
				verifyRequiredPassword();

				return getMetricHelper().getSalesMetricList(
					getRequiredString("vendor"),
					getString("type"),
					getString("startDate"),
					getString("endDate"),
					getString("app"),
					getLimitParameter(),
					getRegexPattern());
			}
			case EXPORTDATA:
			{
				// The export type is required and converted by EXPORT_TYPE.to before the helper
				// runs; the output type comes from getOutputType.
				return getExportHelper().exportData(
					getRequiredString("vendor"),
					ExportHelper.EXPORT_TYPE.to(getRequiredString("exportType")),
					getOutputType(),
					getString("type"),
					getString("app"),
					getString("hosting"),
					getString("search"),
					getString("startDate"),
					getString("endDate"));
			}

			default:
			{
				// Null lets handleActionRequest go on to its own action checks.
				return null;
			}
		}
	}

	@Override
	protected String renderRequest(
		String url,
		String data,
		DefaultRequestHelper.RequestType requestType,
		String type,
		String acceptType,
		String requestParameters) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Rendering goes through a fresh RequestHelper bound to DEFAULT_SERVICE, so rendered
		// requests use the same service path as normal ones.
		DefaultRequestHelper requestHelper = getRequestHelper();
		return requestHelper.renderRequest(url, data, requestType, type, acceptType, requestParameters);
	}

	public Hosting getHostingParameter() throws Exceptions.ParameterClientException
	{
		String parameter = getStringOrNull("hosting");
		// getHostingParameterSpecial handles both a null result and a ParameterClientException
		// from this conversion.
		return Hosting.to(parameter);
	}

	public Hosting getRequiredHostingParameter() throws Exceptions.ClientException
	{
		// Fails before conversion when hosting is absent, then toRequired converts the value.
		verifyRequired("hosting");
		String parameter = getStringOrNull("hosting");
		return Hosting.toRequired(parameter);
	}

	public String getHostingParameterSpecial() throws Exceptions.ParameterClientException
	{
		String hostingType;
		try
		{
			Hosting hosting = getHostingParameter();
			// Null becomes a blank string and DATACENTER becomes dataCenter; every other value
			// uses its toString.
			hostingType = hosting == null ? "" : hosting == Hosting.DATACENTER ? "dataCenter" : hosting.toString();
		}
		catch (Exceptions.ParameterClientException e)
		{
			// Conversion failed, so the raw text is kept only if it equals @all in any case; for
			// example @ALL is returned as @all, and anything else raises the message listing valid
			// values.
			hostingType = getString("hosting").toLowerCase();
			if (!"@all".equalsIgnoreCase(hostingType))
			{
				// @all is accepted in addition to the hosting values
				throw new Exceptions.ParameterClientException(
					"Invalid hosting parameter. Valid values are " + Hosting.getListOfValuesAsString() + ", @all, or a blank.");
			}
		}
		return hostingType;
	}

	protected String getLastUpdatedParameter() throws Exceptions.ClientException
	{
		String lastUpdated = getString("lastUpdated");
		// A blank option means no filter and is returned unchanged as an empty string.
		if (lastUpdated.equals("")) return lastUpdated;

		// Matches a signed whole number, an optional single space, then d, day or days in any
		// case; for example -7d, 3 day and 10 DAYS all match.
		Pattern regex = Pattern.compile("(?i)(-{0,1}\\d+) {0,1}(?:(?:d)|(?:day)|(?:days))");
		Matcher m = regex.matcher(lastUpdated);
		if (m.matches())
		{
			// Group 1 keeps the sign, so -7d moves the date back and 7d moves it forward.
			int days = CliUtils.getInteger(m.group(1), 0);
			Calendar cal = Calendar.getInstance();
			// Adding -7 to today's calendar gives the date a week earlier, which is then formatted
			// as yyyy-MM-dd.
			cal.add(Calendar.DAY_OF_YEAR, days);
			lastUpdated = CliUtils.getCalendarAsString(cal, "yyyy-MM-dd");

			if (getVerbose()) getOut().println("Process entries last updated on " + lastUpdated + " or later.");
		}
		else
		{
			// Any text that is not a day offset is treated as a date and converted to yyyy-MM-dd
			// by the date format helper, which may throw on text it cannot convert.
			lastUpdated =
					getDateFormatHelper().convertDateStringWithException(getString("lastUpdated"), "yyyy-MM-dd");
		}
		return lastUpdated;
	}

	protected boolean getOwnOption() throws Exceptions.ClientException
	{
		boolean own = hasOption("own");
		// own needs a named user, so a blank user or anonymous in any case raises a
		// ParameterClientException; without own, no user check is made.
		if (own && (StringUtils.isBlank(getUser()) || "anonymous".equalsIgnoreCase(getUser())))
		{
			throw new Exceptions.ParameterClientException("Own option is not valid for anonymous access.");
		}
		return own;
	}

	protected String getCategoryParameter(Action action) throws Exceptions.ParameterClientException
	{
		// Lower-casing first means LIVE and Pending are accepted as live and pending.
		String category = getString("category").toLowerCase();
		if (!"".equals(category))
		{
			if (!"live".equals(category) && !"pending".equals(category))
			{
				throw new Exceptions.ParameterClientException("Invalid category parameter. Valid values are live and pending.");
			}
			return category;
		}

		// With no category given, SETPRICE works on pending prices and every other action reads
		// live ones.
		return (action == Action.SETPRICE) ? "pending" : "live";
	}

	protected RemoteApp getRequiredApp() throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Vendor is optional and app is required; the flag true is passed through to getRemoteApp.
		return getAppHelper().getRemoteApp(getString("vendor"), getRequiredString("app"), true);
	}

	protected RemoteVersion getVersionOrNull(RemoteApp remoteApp) throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		String version = getStringOrNull("version");
		// A missing version option means no lookup and a null result; otherwise the version is
		// resolved against the given app using the hosting and visibility flags.
		RemoteVersion remoteVersion = version == null ? null : getVersionHelper().getRemoteVersion(
			remoteApp,
			version,
			getHostingParameter(),
			getFlag("includePrivate"),
			getFlag("excludePublic"));
		return remoteVersion;
	}
}
