package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.helpers.Helper;
import com.galdalin.monday.cli.requesthelpers.RequestHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** 
 * Base iterator over remote entities
 * Design
 *  (1) Use paging at the incoming data (doPaging)
 *  (2) Objects to be created
 *  (3) Max page size limit the results from one data request
 *  (4) Positive and Negative patterns
 *  (5) Limit after patterns filtering
 *  (6) getData fetch data if current in memory data is exhausted for paging 
 */

public abstract class BaseIterator<E extends MondayEntity<P>, P extends MondayEntity<?>>
		extends Helper implements Iterator<E> {

	/**
	 * This is the minimum page subject to be adjusted to the request limit if this is lower
	 */
	final protected int MIN_PAGE_SIZE = 30;
	final protected int MAX_PAGE_SIZE = 100;
	final protected int pageSize;
	/**
	 * This initializer runs before the constructor body and calls the overridable getMaxPageSize,
	 * so an override must not depend on subclass fields. Returning Integer.MAX_VALUE disables
	 * paging, and then every fetch counts as the last page.
	 */
	final protected boolean doPaging = getMaxPageSize() != Integer.MAX_VALUE;
	/**
	 * Incoming data
	 */
	final protected PagedQuery query;
	/**
	 * The parent entity for the instance of E created for this iterator
	 */
	protected P parent;
	/**
	 * The limit, will often be Integer.MAX_VALUE
	 */
	final protected int limit;
	/**
	 * The pattern entity must match
	 */
	final protected Pattern pattern;
	final protected RequestHelper helper;
	/**
	 * If doPaging true, then we may experience the cases we have not reached the last page of data, and we
	 * may need to request another page of data - so we consider that indicator
	 */
	protected boolean lastPage = false;

	/**
	 * Starts at -2 so that the first skipAheadAndPrepareNextData moves it to -1. That is still
	 * negative, so needData is true and the first page is fetched.
	 */
	protected int index = -2;

	/**
	 * The account id from the query that pulled the data
	 */
	protected Long accountId;
	/**
	 * The result array from the request
	 */
	protected JSONArray array;
	/**
	 * Number of entries given out so far
	 */
	protected int totalCount =  0;

	/**
	 * These hold the ids already given out, so an entry repeated on a later page is dropped.
	 * String ids and numeric ids are tracked separately.
	 */
	protected Set<Long> idList = new HashSet<>();
	protected Set<String> idStringList = new HashSet<>();

	/**
	 * One pattern to match the value on row+column basis
	 */
	protected Map<String, Pattern> selectRowByColumnPatternMap;
	/**
	 * Similar to selectByName EXACT option except for columns row filtering
	 */
	final protected boolean exact;
	/**
	 * Similar to selectByName NEGATIVE option except for columns row filtering
	 */
	final protected boolean negative;
	/**
	 * Flag indicating if row filtering is requested
	 */
	protected boolean doRowFiltering;

	/**
	 * Descriptor of the fields available for the action
	 */
	protected final FieldDescriptor fieldDescriptor ;

	/**
	 * The next entry, allows processing and parsing before giving out entities
	 */
	protected E nextEntry;

	public BaseIterator(MondayClient client, P parent, int limit, Pattern pattern, boolean allowRowFiltering,
			PagedQuery query) {
		super(client);
		exact = client.hasOption("exact");
		negative = client.hasOption("negative");
		fieldDescriptor = client.getActionMetadata().getAvailableFieldDescriptor();
		this.parent = parent;
		this.limit = limit;
		this.pattern = pattern;
		this.query = query;
		this.helper = new RequestHelper(client);
		this.doRowFiltering = allowRowFiltering && client.getFlag("select");
		// Must run after limit, pattern and doRowFiltering are assigned, because getPageSize reads
		// them.
		pageSize = getPageSize();

	}

	/***
	 * Instantiate E instance from JSON and parent P
	 *
	 * @param json the JSON from data
	 * @param parent the optional instance as parent object
	 * @return a new instance
	 */
	protected E getNewInstance(JSONObject json, P parent) throws Exceptions.ClientException {
		CliUtils.debugStackTrace();
		throw new Exceptions.ClientException("Unexpected error - implementation missing. Contact Galdalin support.");
	}

	/**
	 * Select the next entry, by default when there is no pattern or its name matches the pattern
	 *
	 * @return true to select
	 */
	protected boolean select() {
		return this.pattern == null || this.pattern.matcher(this.nextEntry.getName()).matches();
	}

	/**
	 * Determine the optimal page size for the request
	 * @return the page size
	 */
	protected int getPageSize() {
		// Filtering can discard rows, so a pattern or row filtering always uses the max page size.
		// Otherwise the page is sized to the limit but never below the minimum: limit 5 gives
		// max(5, 30) = 30, limit 50 gives 50, and limit 100 or more gives 100.
		return this.pattern == null && !this.doRowFiltering && this.limit < getMaxPageSize() ?
				Math.max(this.limit , getMinPageSize()) :
				getMaxPageSize();

	}

	protected int getMinPageSize() {
		return MIN_PAGE_SIZE;
	}
	protected int getMaxPageSize() {
		return MAX_PAGE_SIZE;
	}

	/**
	 *
	 * Get a new batch of data
	 * 
	 * It sets lastPage when not paging or when the page is the last one
	 * 
	 * @throws Exceptions.ClientException   on exception from any internal errors, not from Monday
	 * @throws Exceptions.RemoteRestException on exception from Monday
	 */
	public void getData() throws Exceptions.ClientException, Exceptions.RemoteRestException {
		PagedQuery.Page page = query.nextPage(pageSize);
		accountId = query.getAccountId();
		array = page.getArray();
		if (array == null) throw new Exceptions.ClientException("Unexpected exception indicating a failure in " +
				"getArrayFromQueryData, contact support.");
		// Without paging, the single fetch is treated as the last page, so needData never asks for
		// more.
		lastPage = !doPaging || page.isLastPage();
		index = 0; // reset to get first one after new page
	}

	/**
	 * Return true if there is a more element to give out from this iterator
	 */
	@Override
	public boolean hasNext() throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// Once the limit is reached, this returns false without touching or fetching data.
		boolean hasNext = this.totalCount < this.limit;
		if (hasNext) {
			// Each call first moves past the entry from the previous call, so calling hasNext
			// twice without next skips an entry.
			skipAheadAndPrepareNextData();
			// When getData loads a new page it resets index to 0, so this loop continues on that
			// page. On the last page, index stays at the size and the loop ends.
			while (this.index < this.array.size()) {
				JSONObject entry = getNextEntryJson(this.array.get(this.index));
				if (entry == null) {
					if (client.getVerbose()) {
						client.getOut().println("Skip bad entry found at index " + this.index + ", data: "
								+ this.array.get(this.index));
					}
					skipAheadAndPrepareNextData();
					continue;
				}
				if (client.getVerbose()) {
					client.getOut().println("Entry json before filtering: " + JsonUtils.prettyPrint(entry));
				}
				this.nextEntry = getNewInstance(entry, this.parent);
				this.nextEntry.setFieldDescriptor(fieldDescriptor);
				if (isDuplicate()) {
					skipAheadAndPrepareNextData();
				} else if (!select()) {
					skipAheadAndPrepareNextData();
				} else {
					if (!this.doRowFiltering || selectRowByColumnValues()) {
						this.nextEntry.setAccountId(this.accountId);
						this.nextEntry.setDateFormatHelper(client.getDateFormatHelper());
						break;
					}
					skipAheadAndPrepareNextData();
				}
				if (this.totalCount >= this.limit) {
					break;
				}
			}
			// Running off the end of the last page means there are no more entries.
			if (this.index >= this.array.size()) {
				hasNext = false;
			}
		}
		if (hasNext) {
			// The id is recorded when the entry is offered, so a later copy of it is treated as a
			// duplicate.
			addId();
		}
		return hasNext;
	}

	protected void addId() {
		if (this.nextEntry.isStringId()) {
			this.idStringList.add(this.nextEntry.getIdString());
		} else {
			this.idList.add(this.nextEntry.getId());
		}
	}

	protected boolean isDuplicate() {
		boolean result = this.nextEntry.isStringId() ? this.idStringList.contains(this.nextEntry.getIdString()) : this.idList.contains(this.nextEntry.getId());
		if (result && client.getVerbose()) {
			client.getOut().println("Ignore duplicate entry with id " + this.nextEntry.getIdString());
		}
		return result;
	}

	protected boolean selectRowByColumnValues() throws Exceptions.ParameterClientException {
		boolean select = true;
		for (Map.Entry<String, Pattern> regex : getSelectRowByColumnRegexMap().entrySet()) {
			String value = this.nextEntry.getFieldValueString(regex.getKey());
			Matcher matcher = regex.getValue().matcher(value);

			// exact requires the whole value to match, otherwise a partial find is enough.
			// negative rejects a row when its column matches. Every column pattern must pass for
			// the row to be selected.
			if (this.exact && matcher.matches() || !this.exact && matcher.find()) {
				if (this.negative) {
					select = false;
				}
			} else {
				if (!this.negative) {
					select = false;
				}
			}
			if (!select) {
				break;
			}
		}
		return select;
	}

	protected Map<String, Pattern> getSelectRowByColumnRegexMap() throws Exceptions.ParameterClientException {
		// The map is built once, on first use, from the select parameter. Columns are checked
		// against the current entry's field descriptor, and an unknown column throws.
		if (this.selectRowByColumnPatternMap == null) {
			boolean literal = client.hasOption("literal");
			this.selectRowByColumnPatternMap = new HashMap<>();
			for (Map.Entry<String, String> entry : client.getArrayParameterAsMap("select",
					false, ":", false, false).entrySet()) {
				String normalizedColumn = normalizedColumnId(entry.getKey());
				if (this.nextEntry.getFieldDescriptor().contains(normalizedColumn)) {
					this.selectRowByColumnPatternMap.put(
							normalizedColumn,
							literal
									? Pattern.compile(entry.getValue(), Pattern.LITERAL)
									: Pattern.compile(entry.getValue())
					);
				} else {
					throw new Exceptions.ParameterClientException(MondayClient.getNotAvailableColumnMessage(entry.getKey()));
				}
			}
		}
		return this.selectRowByColumnPatternMap;
	}

	// By default, return the incoming entry
	protected JSONObject getNextEntryJson(JSONObject json) {
		return json;
	}

	protected JSONObject getNextEntryJson(Object object) {
		// Elements that are not objects become null, and hasNext skips them as bad entries.
		return object instanceof JSONObject ? getNextEntryJson((JSONObject) object) : null;
	}

	protected void skipAheadAndPrepareNextData() throws Exceptions.ClientException, Exceptions.RemoteRestException {
		this.index++;
		// No further page is fetched once the limit is reached.
		if (this.totalCount < this.limit && needData()) {
			getData();
		}
	}

	protected boolean needData() {
		// Data is needed before the first page, or past the end of a page that is not the last
		// one.
		return this.index < 0 || (this.index >= this.array.size() && !this.lastPage);
	}

	/**
	 * Return the next entry
	 * 
	 * @return the next entry
	 */
	@Override
	public E next() {
		// next does not advance. It returns the entry prepared by hasNext and counts it toward the
		// limit.
		this.totalCount++;
		return this.nextEntry;
	}

	/**
	 *
	 * @return the optional top-level parent as entity, for example the RemoteWorkspace for an iterator
	 * over lists
	 */
	public P getParent() { return this.parent; }
}
