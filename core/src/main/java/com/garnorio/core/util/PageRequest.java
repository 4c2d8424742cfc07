package com.garnorio.core.util;

import com.garnorio.core.annotation.DoNotUse;
import com.garnorio.core.page.SortDescriptor;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

/**
 * A PageRequest defines the sort criteria and window for retrieving paged data.
 *
 */
public class PageRequest {

    private static final String SORT_QUERY_KEY = "sort";
    private static final String LIMIT_QUERY_KEY = "limit";
    private static final String OFFSET_QUERY_KEY = "offset";

    private final UrlSortQueryParser urlSortQueryParser = new UrlSortQueryParser();

    /** Maximum number of items to return in page.
     */
    @ApiModelProperty(name = "limit", allowableValues = "range[0, infinity]")
    @Min(value = 0, message = "{core.validation.pagerequest.limit.negative}")
    private int limit = 10;
    /** Offset of first item to return
     */
    @ApiModelProperty(name = "offset", allowableValues = "range[1, infinity]")
    @Min(value = 0, message = "{core.validation.pagerequest.offset.negative}")
    private int offset = 0;
    /** Name of criteria for sort.
     */
    @Nullable
    private String sortField = null;
    /** Sort definition using string representation (if ascending and sortField are missing)
     */
    @Nullable
    private String sort = null;
    /** ignore case
     */
    private boolean ignoreCase = true;
    /** Is a ascending sort.
     */
    private Boolean ascending = null;

    /**
     * For use by frameworks such as Jackson for JSON serializing.
     */
    @DoNotUse("for JSON serialization")
    public PageRequest() {
    }

    /**
     * Instantiate pagination request using the limit and offset.
     *
     * @param limit
     * @param offset
     */
    public PageRequest(final int offset, final int limit) {
        // Parameter order is offset, then limit. Ascending TRUE with a null field yields a
        // descriptor that toUrlQueryParameters skips, so no sort parameter is emitted.
        this(offset, limit, null, Boolean.TRUE);
    }

    /**
	 * Instantiate pagination request asc/desc parameters.
	 *
	 * @param ascending
	 */
	public PageRequest(final String sortField, final Boolean ascending) {
		this.sortField = sortField;
		this.ascending = ascending;
		this.ignoreCase = true;
	}

    /**
	 * Instantiate pagination request using using single sort parameter.
	 *
	 * @param sort
	 */
	public PageRequest(final String sort) {
		this.sort = sort;
		this.ignoreCase = true;
	}

    /**
	 * Instantiate pagination request using using single sort parameter.
	 *
	 * @param limit
	 * @param offset
	 */
	public PageRequest(final int offset, final int limit, final String sort) {
		this.offset = offset;
		this.limit = limit;
		this.sort = sort;
		this.ignoreCase = true;
	}

    /**
     * Instantiate pagination request using the limit and offset.
     *
     * @param limit
     * @param offset
     */
    public PageRequest(int offset, final int limit, @Nullable final String sortField, final Boolean ascending) {
        this.offset = offset;
        this.limit = limit;
        this.sortField = sortField;
        this.ascending = ascending;
        this.ignoreCase = true;
    }

	@Deprecated
	public String getSort() {
		return this.sort;
	}

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getSortField() {
        return this.sortField;
    }

    public Boolean getAscending() {
        return this.ascending;
    }

    @JsonIgnore
    public String getOrder() {
        // Only an explicit FALSE gives DESC; null and TRUE both give ASC.
        if (ascending != null && Boolean.FALSE.equals(ascending)) {
            return "DESC";
        } else {
            // Ascending is default.
            return "ASC";
        }
    }

    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public void setOffset(final int offset) {
        this.offset = offset;

    }

    @JsonIgnore
    public boolean isSortFieldPresent(){
        return StringUtils.isNotBlank(sortField);
    }

    public void setSortField(final String sortField) {
        this.sortField = sortField;
    }

    public void setAscending(final Boolean ascending) {
        this.ascending = ascending;

    }
    public void setSort(final String sort) {
        this.sort = sort;
    }
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public LinkedHashSet<SortDescriptor> getSortDescriptors() {
        // sortField or ascending take precedence over sort. A non-null ascending alone still
        // yields one descriptor with a blank or null field.
        if(StringUtils.isNotBlank(sortField) || ascending != null ) {
            return new LinkedHashSet<SortDescriptor>(Arrays.asList(new SortDescriptor(sortField, ascending)));
        } else if(StringUtils.isNotBlank(sort)) {
            // The sort string is parsed each call; a malformed string yields an empty set (see
            // UrlSortQueryParser).
            return urlSortQueryParser.parseQuery(sort);
        }
        return new LinkedHashSet<>();
    }

    public UrlSortQueryParser getUrlSortQueryParser() {
        return urlSortQueryParser;
    }


    public Map<String, String> toUrlQueryParameters() {
        final Map<String, String> query = new HashMap<String, String>();
        query.put(LIMIT_QUERY_KEY, Integer.toString(getLimit()));
        query.put(OFFSET_QUERY_KEY, Integer.toString(getOffset()));

        final List<String> sortStatements = new ArrayList<>();
        for (final SortDescriptor sort : getSortDescriptors()) {
            // Descriptors without a field are dropped, e.g. from the (offset, limit) constructor.
            if (sort.getSortField() != null) {
                sortStatements.add(sort.getSortField() + (sort.isAscending() ? " asc" : " desc"));
            }
        }
        // E.g. fields name ascending and version descending give "name asc,version desc".
        final String sort = Joiner.on(',').skipNulls().join(sortStatements);
        // The sort key is omitted entirely when no descriptor has a field; limit and offset are
        // always present.
        if (!sort.isEmpty()) {
            query.put(SORT_QUERY_KEY, sort);
        }
        return query;

    }

    /* (non-Javadoc)
     *
     * @see java.lang.Object#toString() */
    @Override
    public String toString() {
        return "PageRequest [limit=" + limit + ", offset=" + offset + ", sortField=" + sortField + ", ascending=" + ascending + ", sort=" + sort + "]";
    }

    /* (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final PageRequest otherCasted = (PageRequest) other;

        // ignoreCase is not compared, so requests that differ only in case sensitivity are equal
        // and share a hash code.
        return Objects.equal(getOffset(), otherCasted.getOffset())
                && Objects.equal(getSortField(), otherCasted.getSortField())
                && Objects.equal(getAscending(), otherCasted.getAscending())
                && Objects.equal(getLimit(), otherCasted.getLimit())
                && Objects.equal(getSort(), otherCasted.getSort());
    }

    /* (non-Javadoc)
     *
     * @see java.lang.Object#hashCode() */
    @Override
    public int hashCode() {
        return Objects.hashCode(getOffset(), getSortField(), getAscending(), getLimit(), getSort());
    }

    /**
     * Converts this PageRequest object into a Map of that object's properties.
     *
     * @param pageRequest The PageRequest object that needs to be converted.
     * @return The Map equivalent of the input PageRequest object.
     */
    public static Map<String, Object> convertPageRequestToMap(@Nullable final PageRequest pageRequest) {
        if (pageRequest == null) {
            // Null in gives null out, not an empty map.
            return null;
        }

        final Map<String, Object> result = Maps.newHashMap();

        // Only limit, offset, ascending and sortField are copied; the sort string and ignoreCase
        // are not carried over.
        result.put(LIMIT_QUERY_KEY, pageRequest.getLimit());
        result.put(OFFSET_QUERY_KEY, pageRequest.getOffset());

        if (pageRequest.getAscending() != null) {
            result.put("ascending", pageRequest.getAscending());
        }

        // sortField is left out when null or blank.
        StringUtil.putToMapIfNotNullOrBlank(result, "sortField", pageRequest.getSortField());

        return result;
    }

}
