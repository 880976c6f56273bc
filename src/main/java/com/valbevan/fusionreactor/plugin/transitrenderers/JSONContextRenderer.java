/*
 * Renders a transaction's JSON payload as a tab page for an OSGi renderer. getTabPage reads the
 * serializer type, compression, input and output bytes and their MIME types from the context
 * payload. It adds a pretty-printed code section for each side whose MIME type matches the type,
 * then a stack trace when the payload holds an exception. Compressed bytes go through the bound
 * serializer first, except for output whose source is "pointcut". If that fails, an error notice
 * and a truncated, HTML-escaped raw dump take the code section's place.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.IJsonSerializer.ECompression;
import com.valbevan.fusionreactor.osgi.IJsonSerializer.Type;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;
import com.valbevan.fusionreactor.toolkit.JSonPrettyStringWriter;

import java.io.StringWriter;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

@Component(
    policy = ConfigurationPolicy.IGNORE)
public class JSONContextRenderer extends BaseContextRenderer {

    /**
     * Serves both as the tab page id and as the flavour value in the service filter built by
     * getDictionary.
     */
    private static final String FLAVOUR = "com.valbevan.fusionreactor.plugin.JSONContextRenderer";

    @Reference(
        cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Reference(
        cardinality = ReferenceCardinality.MANDATORY_UNARY)
    IJsonSerializer serializer;

    /**
     * Builds the dictionary holding the service filter for this renderer's flavour.
     */
    @Override
    protected Dictionary<String, Object> getDictionary() {
        // If the filter text fails to parse, the error is logged and the dictionary is returned
        // without the filter entry.
        final Dictionary<String, Object> dict = new Hashtable<String, Object>();
        try {
            dict.put("__transit_service_filter",
                     getComponentContext()
                         .getBundleContext()
                         .createFilter(
                             "(__transit_txn_flavor=" + FLAVOUR + ")"));
        } catch (InvalidSyntaxException e) {
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
        }
        return dict;
    }

    @Override
    public LogService getLogger() {
        return logService;
    }

    /**
     * Get the {@link com.valbevan.apm.transit.api.ITransactionRenderer.ITransactionPage} for this renderer.
     *
     * @param context the context to render
     * @param remoteSettings the remote settings if any, not used
     * @return instance of{@link com.valbevan.apm.transit.api.ITransactionRenderer.ITransactionPage}
     */
    @Override
    public ITransactionRenderer.ITransactionPage getTabPage(Context context,
                                                            Map remoteSettings) {

        final TabPage tabPage = new TabPage(FLAVOUR, "Json Data");

        TabPageBuilder tabPageBuilder = new TabPageBuilder(tabPage);
        Map<Object, Object> payload = context.getPayload();

        // A missing type or compression yields null, which isCorrectType and renderJsonSection
        // both handle. String.valueOf turns a missing MIME type into the text "null", which
        // matches neither accepted prefix.
        Type type = (Type) payload.get("type");
        ECompression compress = (ECompression) payload.get("compress");
        Object inputData = payload.get("input_data");
        String inputType = String.valueOf(payload.get("input_type"));
        Object outputData = payload.get("output_data");
        String outputType = String.valueOf(payload.get("output_type"));
        String outputSource = String.valueOf(payload.get("output_source"));

        // Input passes "" as its source, which is never "pointcut", so input is decompressed
        // whenever a compression is set.
        if (inputData != null && isCorrectType(inputType, type) && inputData instanceof byte[]) {
            renderJsonSection("Input", (byte[]) inputData, compress, tabPageBuilder, "");
        }
        if (outputData != null && isCorrectType(outputType, type) && outputData instanceof byte[]) {
            renderJsonSection("Output", (byte[]) outputData, compress, tabPageBuilder,
                              outputSource);
        }

        Object exception = payload.get("exception");
        if (exception != null) {
            // The exception entry is cast to Throwable, so any other value type there throws
            // ClassCastException.
            tabPageBuilder.addStackTraceSection((Throwable) exception, true, true, true);
        }

        return new ITransactionRenderer.ITransactionPage() {
            @Override
            public Object getPage() {
                return tabPage;
            }
        };
    }

    private void renderJsonSection(String title, byte[] data, ECompression compress,
                                   TabPageBuilder tabPageBuilder, String source) {
        try {
            // With a compression set, source "pointcut" renders the bytes unchanged, while source
            // "" decompresses them. A null source also skips decompression.
            if (compress != null && source != null && !source.equals("pointcut")) {
                data = serializer.decompress(data, compress);
            }
            addCodeSection("Json " + title + " Data", tabPageBuilder, data);
        } catch (SerializationException e) {
            // The capitalised title is kept for the section heading and the lowercased one is used
            // in messages. For example, "Output" gives the heading "Json Raw Output Data" and the
            // text "Failed to decompress Json output stream.".
            String oldTitle = title;
            title = title.toLowerCase();
            logService.log(LogService.LOG_ERROR, "Failed to decompress JSON " + title + " stream",
                           e);
            tabPageBuilder.addTextSection("Json Raw " + oldTitle + " Data",
                                          "Failed to decompress Json " + title + " stream.\nRaw "
                                              + title + " data below:", " alert alert-error");
            // data still holds the original bytes because decompress threw before the
            // reassignment. The bytes are decoded with the platform default charset and cut to
            // 1024 characters after escaping, so a trailing escape sequence can be split.
            String escapedRawData = Formatter.htmlEscape(new String(data));
            escapedRawData = escapedRawData.substring(0, Math.min(escapedRawData.length(), 1024));
            tabPageBuilder.addCodeSection(escapedRawData, "");
        }
    }

    private static boolean isCorrectType(String mimeType, Type type) {
        if (mimeType == null) {
            return false;
        }
        if (type == Type.Json) {
            // The startsWith test already covers the equals test, and it also accepts types with
            // parameters such as "application/json; charset=utf-8".
            return (mimeType.equals("application/json") || mimeType
                .startsWith("application/json"));
        } else if (type == Type.Smile) {
            return (mimeType.equals("application/smile") || mimeType
                .startsWith("application/smile"));
        }
        // Any other Type, including null, rejects the data.
        return false;
    }

    private static void addCodeSection(String title, TabPageBuilder tabPageBuilder, byte[] json) {
        if (json == null) {
            return;
        }

        // The text is written through JSonPrettyStringWriter and read back with toString, which
        // becomes the section's content.
        final StringWriter sw = new JSonPrettyStringWriter();
        sw.write(new String(json));

        // The section id is derived from the full title. For example, "Json Input Data" gives
        // "json_json input data_data".
        final CustomSection cs =
            new CustomSection("json_" + title.toLowerCase() + "_data", title, "code") {
                @Override
                protected Map getJsonObject() {
                    // Adds a "type" of "json" to the map built by the parent section.
                    final Map jsonObject = super.getJsonObject();
                    jsonObject.put("type", "json");
                    return jsonObject;
                }
            };

        cs.addValue("content", sw.toString());
        cs.addValue("class", "noscroll-pre");
        tabPageBuilder.addSection(cs);
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        // The reference is cleared only when the same instance is unbound, so a replacement bound
        // before the old one is released stays in place.
        if (logService == service) {
            logService = null;
        }
    }

    protected void bindSerializer(IJsonSerializer serializer) {
        this.serializer = serializer;
    }

    protected void unbindSerializer(IJsonSerializer serializer) {
        if (this.serializer == serializer) {
            this.serializer = null;
        }
    }
}
