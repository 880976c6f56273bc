/*
 * Renders AMF transaction contexts as a tab page. On activation the base class asks getDictionary
 * for the service properties, and this class adds a service filter that matches the AMF
 * transaction flavour. getTabPage wraps each context in an inner page object. Its getPage shows an
 * info notice when there is nothing to render. Otherwise it shows the short decorations, then a
 * payload tree in which nested single-entry maps with a null value collapse to their key, parsed
 * as a number where possible.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.context.amf;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;

import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class AmfContextRenderer extends BaseContextRenderer {
    private static final String FLAVOUR = "com.valbevan.fusionreactor.plugin.amf.AMFContext";
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Override
    protected Dictionary getDictionary() {
        final Dictionary dictionary = new Properties();
        try {
            // This runs from the base activate after componentContext is set, so
            // getComponentContext is non-null here. If the filter fails to parse, the error is
            // logged and the dictionary is returned without the filter entry.
            dictionary.put("__transit_service_filter",
                    getComponentContext().getBundleContext().createFilter("(__transit_txn_flavor=" + FLAVOUR + ")"));
        } catch (InvalidSyntaxException e) {
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
        }
        return dictionary;
    }

    @Override
    public LogService getLogger() {
        return logService;
    }

    @Override
    public ITransactionRenderer.ITransactionPage getTabPage(Context context, Map settings) {
        return new AmfContextRendererPage(context);
    }

    /**
     * Called by OSGi when there is a service we want bound to my bundle.
     *
     * @param logService
     */
    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    /**
     * Called by OSGi when a bound service is removed from the OSGi framework.
     *
     * @param service
     */
    protected void unbindLogService(LogService service) {
        // The reference is cleared only when the departing service is the one held, so a
        // replacement bound before the old one is unbound stays in place.
        if (this.logService == service) {
            this.logService = null;
        }
    }


    private class AmfContextRendererPage implements ITransactionRenderer.ITransactionPage {

        private Context context;

        public AmfContextRendererPage(Context context) {
            this.context = context;
        }

        @Override
        public Object getPage() {
            TabPage page = new TabPage(context.getId(), context.getName());
            TabPageBuilder builder = new TabPageBuilder(page);
            // With neither short decorations nor payload entries, the page holds only the notice
            // linking to this plugin's configuration.
            if (context.getShortDecoration() == null && (context.getPayload() == null || context.getPayload().size() == 0)) {
                builder.addTextSection("There are no AMF Methods on this request, or the AMF settings are set to not process the Methods that where on this request.<br/> " +
                        "You can change the <a href='" + Link.reactorCommand("pluginConfig", "&id=fr-amf-decorator-plugin") +
                        "'>AMF setting here</a>", " alert alert-info center");
                return page;
            }
            String shorts = "";
            // Each decoration is followed by a line break, so ["a","b"] gives "a<br/>b<br/>".
            if (context.getShortDecoration() != null) {
                for (String shortDecoration : context.getShortDecoration()) {
                    shorts += shortDecoration + "<br/>";
                }
                builder.addTitleSection("AMF Methods", " left");
                builder.addTextSection(shorts, " left");
            }
            // Short decorations can exist without a payload, and in that case an empty tree is
            // shown.
            Map rolledUp = context.getPayload() == null ? new LinkedHashMap<>() : doRollUpOnAMFMap(context.getPayload());
            builder.addTreeSection(context.getId(), context.getName(), rolledUp);
            return page;
        }



        /**
         * Entries are copied in the payload's iteration order. Only values that are maps are
         * rewritten; all other values are kept as they are.
         */
        private Map doRollUpOnAMFMap(Map<Object, Object> payload) {
            Map<Object, Object> toRet = new LinkedHashMap<>();
            for (Map.Entry entry : payload.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map) {
                    value = doRollUpOnAMFSubMap((Map) entry.getValue());
                }
                toRet.put(entry.getKey(), value);
            }
            return toRet;
        }

        private Object doRollUpOnAMFSubMap(Map value) {
            // The size check runs first, so firstValueIsNotNull only sees a map with exactly one
            // entry. A lone entry with a null value holds a scalar as its key: {"42": null}
            // becomes 42L, {"3.5": null} becomes 3.5, and {"abc": null} stays "abc".
            if (value.size() == 1 && !firstValueIsNotNull(value)) {
                Object[] keys = value.keySet().toArray();
                //there should only be one
                String key = keys[0].toString();
                try {
                    return Long.parseLong(key);
                } catch (NumberFormatException ignored) {
                    try {
                        return Double.parseDouble(key);
                    } catch (NumberFormatException ignored2) {
                        return key;
                    }
                }
            }
            // Any other map, including an empty one or a single entry with a non-null value, is
            // rolled up recursively.
            return doRollUpOnAMFMap(value);
        }

        private boolean firstValueIsNotNull(Map value) {
            Object[] values = value.values().toArray();
            //there should only be one
            return values[0] != null;
        }
    }
}
