package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Renders the user-configured request and response headers of one transaction into a summary cell.
 * The static fields hold state only for the length of one addHeadersToTransactionSummary call,
 * and calls from other threads wait for it to end.
 */
public class TransactionRowHeadersRenderingHelper {

    private static final Set<String> userDefinedHeaderNames = new HashSet<>();
    private static IConfiguration configuration;
    private static IObfuscator obfuscator;
    private static BaseTransaction transaction;
    /**
     * Each flag is true only when its system property is set to "true". True suppresses that
     * section.
     */
    private static boolean HEADERS_DISABLED = Boolean.getBoolean("fr.transactionsummary.showheaders.disabled");
    private static boolean REQUEST_HEADERS_DISABLED = Boolean.getBoolean("fr.transactionsummary.showheaders.request.disabled");
    private static boolean RESPONSE_HEADERS_DISABLED = Boolean.getBoolean("fr.transactionsummary.showheaders.response.disabled");

    /**
     * Adds strings with format "Header name = Header value" to the passed cell.
     *
     * @param configuration FR configuration OSGi component.
     * @param obfuscator    FR obfuscator OSGi component.
     * @param transaction   FR base transaction.
     * @param cell          FR transaction summary row cell.
     */
    public static synchronized void addHeadersToTransactionSummary(IConfiguration configuration,
                                                      IObfuscator obfuscator,
                                                      BaseTransaction transaction,
                                                      Cell cell) {
        // These statics are read by the private helpers below. They are set here and nulled again
        // at the end of the call.
        TransactionRowHeadersRenderingHelper.configuration = configuration;
        TransactionRowHeadersRenderingHelper.obfuscator = obfuscator;
        TransactionRowHeadersRenderingHelper.transaction = transaction;

        if (!HEADERS_DISABLED) {
            if (!REQUEST_HEADERS_DISABLED) {
                List<String> reqHeadersKVStrings = matchRequestHeaders();
                if (!reqHeadersKVStrings.isEmpty()) {
                    cell.addExtra("<strong>Request Headers:</strong>");
                    TransitRendereringHelper.addListToCellAsExtra(cell, reqHeadersKVStrings);
                }
            }

            if (!RESPONSE_HEADERS_DISABLED) {
                List<String> respHeadersKVStrings = matchResponseHeaders();
                if (!respHeadersKVStrings.isEmpty()) {
                    cell.addExtra("<strong>Response Headers:</strong>");
                    TransitRendereringHelper.addListToCellAsExtra(cell, respHeadersKVStrings);
                }
            }
        }

        // Drop the references so the components and the transaction are not held after the call
        // returns.
        TransactionRowHeadersRenderingHelper.configuration = null;
        TransactionRowHeadersRenderingHelper.obfuscator = null;
        TransactionRowHeadersRenderingHelper.transaction = null;
    }

    /**
     * Gets the request headers with values for the request headers marked by the user.
     *
     * @return List of formatted strings with the header names and values.
     */
    private static List<String> matchRequestHeaders() {
        return matchTransactionHeaders("Request");
    }

    /**
     * Gets the response headers with values for the response headers marked by the user.
     *
     * @return List of formatted strings with the header names and values.
     */
    private static List<String> matchResponseHeaders() {
        return matchTransactionHeaders("Response");
    }

    /**
     * Get the user defined (from the configuration) request or response header names.
     *
     * @param method <code>String</code> <code>Request</code> or <code>Response</code>.
     */
    private static void getUserDefinedHeaderNames(String method) {
        // Any method value other than "Request" reads the response key.
        String headerNamesKey = method.equals("Request") ? "request.header.names" : "response.header.names";
        String headersConfig = configuration.getStringValue(headerNamesKey);

        // When no names are configured, the set stays empty and no headers are shown.
        if (headersConfig == null) return;

        // Names may be separated by commas or semicolons, and empty pieces are skipped. For
        // example, "Accept, X-Id;;Host" gives Accept, X-Id and Host.
        final String[] splitHeaderNames = headersConfig.split("[,;]");
        for (String headerName : splitHeaderNames) {
            headerName = headerName.trim();
            if (!headerName.isEmpty()) {
                userDefinedHeaderNames.add(headerName);
            }
        }
    }

    /**
     * Get the request or response header with its value, matched with the configured names.
     *
     * @param method <code>String</code> <code>Request</code> or <code>Response</code>.
     * @return ArrayList of Strings with format "Request/Response header name = Request/response header value".
     */
    private static List<String> matchTransactionHeaders(String method) {

        // List to store header in the format 'Header Name = Header Value'
        ArrayList<String> headerKVStrings = new ArrayList<>();

        getUserDefinedHeaderNames(method);

        // Return early when nothing is configured, so the transaction property is never read.
        if (userDefinedHeaderNames.isEmpty()) {
            return headerKVStrings;
        }

        // Get the 'request' or 'response' headers
        Object headerNames_p = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, method + "/HeaderNames");
        Enumeration headerNames_p_e;
        if (headerNames_p instanceof Enumeration) {
            headerNames_p_e = (Enumeration) headerNames_p;
        } else if (headerNames_p instanceof Vector) {
            headerNames_p_e = ((Vector) headerNames_p).elements();
        } else {
            headerNames_p_e = null;
        }

        if (headerNames_p_e != null && headerNames_p_e.hasMoreElements()) {
            while (!userDefinedHeaderNames.isEmpty() && headerNames_p_e.hasMoreElements()) {
                if (!userDefinedHeaderNames.isEmpty()) {
                    addHeaderKVString(((String) headerNames_p_e.nextElement()).trim(), method, headerKVStrings);
                }
            }
        } else if (headerNames_p instanceof Set && !((Set) headerNames_p).isEmpty()) {
            for (Object o : (Set) headerNames_p) {
                if (userDefinedHeaderNames.isEmpty()) {
                    break;
                }
                addHeaderKVString(String.valueOf(o).trim(), method, headerKVStrings);
            }
        }

        // The shared set must be emptied so request names do not carry over into the response
        // pass.
        userDefinedHeaderNames.clear();

        return headerKVStrings;
    }

    /**
     * Names match exactly after trimming, so the match is case-sensitive. A matched name is
     * removed so it produces at most one line, and the loops stop once every configured name has
     * been found.
     */
    private static void addHeaderKVString(String headerName, String method, List<String> headerKVStrings) {
        if (userDefinedHeaderNames.contains(headerName)) {

            userDefinedHeaderNames.remove(headerName);

            final String headerValue = TransitRendereringHelper.obfuscateHeaderValue(obfuscator, transaction, method, headerName);
            headerKVStrings.add(headerName + " = " + headerValue);
        }
    }
}
