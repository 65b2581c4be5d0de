/*
 * Builds the JSON body for a marketplace app search against a hosted multi-query search endpoint.
 * User text is first parsed into APPLICATION and TYPE values. getSearchParameters then turns the
 * applications, hosting and paid choices into a map of stringified JSON arrays. Finally
 * constructSearchRequest pairs that map with the index chosen by the TYPE in a single-entry
 * "requests" array.
 */
package com.galdalin.marketplace.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SearchRequestHelper extends DefaultRequestHelper
{
	/**
	 * Service path and query string appended to getServer to form the endpoint URL.
	 */
	public static final String DEFAULT_SERVICE = "/1/indexes/*/queries?x-algolia-agent=Algolia%20for%20vanilla%20JavaScript%203.18.0&x-algolia-application-id=YOUR_APP_ID&x-algolia-api-key=YOUR_API_KEY";

	public static enum APPLICATION {
		JIRA, SERVICEDESK, CONFLUENCE, BITBUCKET, CRUCIBLE, BAMBOO, CROWD;
		/**
		 * Used only in error text, so it must be kept in step with the constants by hand.
		 */
		public static String getListOfValues () { return "Jira, ServiceDesk, Confluence, Bitbucket, Crucible, Bamboo, Crowd"; }
		@Override
		public String toString ()
		{
			// Gives the key used in compatibility filters: SERVICEDESK becomes
			// "jira-service-desk", CRUCIBLE becomes "fecru", and others give their lower-cased
			// name, e.g. JIRA becomes "jira".
			String value = "";
			switch (this)
			{
				case SERVICEDESK :
					value = "jira-service-desk";
				break;
				case CRUCIBLE :
					value = "fecru";
				break;
				default :
					value = name().toLowerCase();
			}
			return value;
		}
		public static APPLICATION toApplication (final String application)
			throws Exceptions.ClientException
		{
			// Matching ignores case, so "confluence" gives CONFLUENCE and "fecru" maps back to
			// CRUCIBLE. "jira-service-desk" is rejected because it matches no constant name. A
			// null argument throws NullPointerException here, before the try.
			String newApplication = application.toUpperCase();
			try
			{
				return valueOf(newApplication);
			}
			catch (Exception exception)
			{
				if (newApplication.equals("FECRU")) return CRUCIBLE;
				throw new Exceptions.ClientException("Application " + CliUtils.quoteString(application) + " is not valid. Valid applications are: " + getListOfValues() + ".");
			}
		}
	}

	public static enum TYPE {
		BRIEF, ALL, RATING, TRENDING, SALES, NEW;
		public static String getListOfValues () { return "brief, all, rating, trending, sales, new"; }
		public static TYPE toType (final String type)
			throws Exceptions.ClientException
		{
			try
			{
				// Matching ignores case; valueOf's IllegalArgumentException for an unknown name
				// becomes a ClientException listing the valid types.
				return valueOf(type.toUpperCase());
			}
			catch (Exception exception)
			{
				throw new Exceptions.ClientException("Search type " + CliUtils.quoteString(type) + " is not valid. Valid search types are: " + getListOfValues() + ".");
			}
		}
		public String getIndexName ()
			throws Exceptions.ClientException
		{
			// ALL keeps the base name, and each other type appends a sort suffix, e.g. RATING
			// gives "marketplace_plugins_prod_desc_ratings.ratingsScore". BRIEF throws, so callers
			// must handle it without building a search request.
			String indexName = "marketplace_plugins_prod";
			switch (this)
			{
				case BRIEF :
					// Should not call with BRIEF
					throw new Exceptions.ClientException("Unexpected error. BRIEF search type not allowed.");
				case ALL :
					// Nothing new
				break;
				case RATING :
					indexName += "_desc_ratings.ratingsScore";
				break;
				case TRENDING :
					indexName += "_desc_distribution.deltaInstalls";
				break;
				case SALES :
					indexName += "_desc_sales.recentGrossTotal";
				break;
				case NEW :
					indexName += "_desc_releaseDate";
				break;
			}
			return indexName;
		}
	}

	public SearchRequestHelper (MarketplaceClient client)
	{
		super(client, DEFAULT_SERVICE);
	}

	@Override
	public String getServer ()
	{
		return "https://YOUR_APP_ID-dsn.algolia.net";
	}


	public JSONObject constructSearchRequest (final TYPE type,
	                                          final Map<String, String> parameters)
		throws Exceptions.ClientException
	{
		// Resulting shape is {"requests":[{"indexName":...,"params":...}]}, always with exactly
		// one request.
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		jsonObject.put("requests", jsonArray);
		JSONObject request = new JSONObject();
		jsonArray.add(request);
		request.put("indexName", type.getIndexName());
		request.put("params", CliUtils.generateParameterString(parameters, ""));
		return jsonObject;
	}

	public Map<String, String> getSearchParameters (final List<APPLICATION> applications,
	                                                final String hosting,
	                                                final boolean paid)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		// tagFilters is sent explicitly with an empty value.
		parameters.put("tagFilters", "");
		// Each JSONArray is stored as its JSON text, e.g. ["addonKey","name"], so the map holds
		// only strings.
		parameters.put("attributesToRetrieve", getAttributesToRetrieve().toString());
		parameters.put("facets", getFacets().toString());
		// Example: [JIRA, CONFLUENCE], hosting "cloud", paid false gives
		// [["hidden:notHidden"],["version.compatibilities.applicationKey:jira","version.compatibilities.applicationKey:confluence"],"version.latestOfHosting:true",["version.compatibilities.hosting:cloud"]].
		parameters.put("facetFilters", getFacetFilters(applications, hosting, paid).toString());
		return parameters;
	}

	protected JSONArray getAttributesToRetrieve ()
	{
		JSONArray jsonArray = new JSONArray();
		jsonArray.add("addonKey");
		jsonArray.add("name");
		return jsonArray;
	}

	protected JSONArray getFacets ()
	{
		JSONArray jsonArray = new JSONArray();
		jsonArray.add("vendor.verified");
		jsonArray.add("version.supported");
		jsonArray.add("version.paid");
		jsonArray.add("version.stable");
		jsonArray.add("vendor.id");
		jsonArray.add("version.canonicalVersion");
		jsonArray.add("vendor.isAtlassian");
		jsonArray.add("version.latestOfHosting");
		jsonArray.add("version.compatibilities.applicationKey");
		jsonArray.add("version.compatibilities.hosting");
		jsonArray.add("categories");
		jsonArray.add("marketingLabels");
		jsonArray.add("version.marketplaceType");
		jsonArray.add("hidden");
		jsonArray.add("deployments");
		jsonArray.add("addonKey");
		return jsonArray;
	}

	protected JSONArray getFacetFilters (final List<APPLICATION> applications,
	                                     final String hosting,
	                                     final boolean paid)
	{
		JSONArray jsonArray = new JSONArray();
		JSONArray hiddenFilter = new JSONArray();
		hiddenFilter.add("hidden:notHidden");
		jsonArray.add(hiddenFilter);

		// applications is iterated, so it must not be null; an empty list adds an empty inner
		// array.
		jsonArray.add(getApplicationFilter(applications));
		// A null hosting omits both the latestOfHosting entry and the hosting array.
		if (hosting != null)
		{
			jsonArray.add("version.latestOfHosting:true");
			jsonArray.add(getHostingFilter(hosting));
		}
		// Paid adds a plain vendor.isAtlassian:false entry followed by the marketplaceType array.
		if (paid)
		{
			jsonArray.add("vendor.isAtlassian:false");
			jsonArray.add(getPaid());
		}
		return jsonArray;
	}

	protected JSONArray getApplicationFilter (final List<APPLICATION> applications)
	{
		JSONArray jsonArray = new JSONArray();
		for (APPLICATION entry : applications)
		{
			// Uses APPLICATION.toString, so SERVICEDESK yields
			// "version.compatibilities.applicationKey:jira-service-desk".
			jsonArray.add("version.compatibilities.applicationKey:" + entry.toString().toLowerCase());
		}
		return jsonArray;
	}

	protected JSONArray getHostingFilter (final String hosting)
	{
		JSONArray jsonArray = new JSONArray();
		// The hosting text is inserted exactly as given, with no case change or validation.
		jsonArray.add("version.compatibilities.hosting:" + hosting);
		return jsonArray;
	}

	protected JSONArray getPaid ()
	{
		JSONArray jsonArray = new JSONArray();
		jsonArray.add("version.marketplaceType:Paid via Atlassian");
		return jsonArray;
	}
}
