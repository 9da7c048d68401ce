package com.raldefen.realfire.internal.miscutilities;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.miscutilities.model.ConvertValuesSettings;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns newline-separated text into processed values and, optionally, into SOQL-style "in"
 * queries, driven by the flags in ConvertValuesSettings. convertValues builds one stream and
 * applies the steps in a fixed order: extract ids, change id length, dedupe, sort, trim, prefix
 * and suffix filters, blank removal, then output. The order matters: dedupe and sort see untrimmed
 * values, so " a" and "a" both survive dedupe, while the filters see trimmed ones.
 */
public class ValuesConverter {
    /**
     * Shared instance; the constructor is private, so this is the only one.
     */
    public static ValuesConverter INSTANCE = new ValuesConverter();

    private ValuesConverter() {}

    public String convertValues(String text, ConvertValuesSettings settings) {
        // Null text is treated as empty, which still yields one empty value.
        String[] values = Dtils.emptyIfNull(text).split("\n");

        Stream<String> valuesStream = Arrays.asList(values).parallelStream();

        if (settings.extractIds) {
            valuesStream = valuesStream.flatMap(s -> Utils.extractIdentifiers(s).stream());
        }

        // Only one of the two id options can apply, since convertIds can equal only one of the
        // strings.
        if ("convert to 18".equalsIgnoreCase(settings.convertIds)) {
            valuesStream = valuesStream.map(s -> Utils.toCaseSafeId(s));
        }

        if ("convert to 15".equalsIgnoreCase(settings.convertIds)) {
            valuesStream = valuesStream.map(s -> Utils.truncateSalesforceId(s));
        }

        if (settings.dedupe) {
            valuesStream = valuesStream.distinct();
        }

        if ("asc".equalsIgnoreCase(settings.sort)) {
            valuesStream = valuesStream.sorted(TypeUtils.compare(s -> s));
        }

        if ("desc".equalsIgnoreCase(settings.sort)) {
            valuesStream = valuesStream.sorted(TypeUtils.compareReverse(s -> s));
        }

        if (settings.trim) {
            valuesStream = valuesStream.map(s -> s.trim());
        }

        // Case-insensitive; applied only when the flag is on and its text is not blank. The
        // endsWith filter below follows the same rule.
        if (settings.statsWith && Dtils.isNotBlank(settings.statsWithText)) {
            valuesStream = valuesStream.filter(s -> s.toLowerCase().startsWith(settings.statsWithText.toLowerCase()));
        }

        if (settings.endsWith && Dtils.isNotBlank(settings.endsWithText)) {
            valuesStream = valuesStream.filter(s -> s.toLowerCase().endsWith(settings.endsWithText.toLowerCase()));
        }

        if (settings.removeBlankLines) {
            valuesStream = valuesStream.filter(s -> Dtils.isNotBlank(s));
        }

        if (!settings.formatForQuery) {
            return valuesStream.collect(Collectors.joining("\n"));
        }

        // Values are split by Dtils.splitLists using valuesPerQuery; each part becomes one query,
        // and queries are separated by a blank line.
        String result = Dtils.splitLists(valuesStream.collect(Collectors.toList()), settings.valuesPerQuery)
                        .stream().map(list -> buildQuery(settings, list))
                        .collect(Collectors.joining("\n\n"));

        return result;
    }

    /**
     * Blank values are dropped and single quotes are escaped with a backslash before joining. With
     * a blank prefix, only the in-clause list is returned.
     */
    private String buildQuery(ConvertValuesSettings settings, List<String> list) {
        String ids = Dtils.joinAsInClause(list.stream()
                            .filter(s -> Dtils.isNotBlank(s))
                            .map(s -> s.replace("'", "\\'"))
                            .collect(Collectors.toList()));

        if (Dtils.isBlank(settings.queryPrefix)) {
            return ids;
        }

        String query = settings.queryPrefix;

        // For example, the prefix "select id from Account" becomes "select id from Account where
        // id in " followed by the list. A prefix that already contains "where" anywhere, even
        // inside another word, gets the list appended directly.
        if (!StringUtils.containsIgnoreCase(query, "where")) {
            query += " where id in ";
        }

        query += ids;

        return query;

    }
}
