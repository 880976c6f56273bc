package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.HashMap;
import java.util.Map;

public class BuildJsonForGraph {
    private Map json = new HashMap();
    private int count = 0;

    /**
     * This adds the information for all the transactions plus the children to an
     * object that can be used to generate json
     *
     * @param transaction the transaction to graph
     */
    public BuildJsonForGraph(BaseTransaction transaction) {
        // The root goes in series1 and each generation of children one level deeper. "count" ends
        // as the most transactions seen on any single level.
        addTransaction(transaction, 1);
        addChildren(transaction, 2);
        json.put("count", count);
    }

    /**
     * Add all the children
     *
     * @param transaction the transaction to add children for
     * @param level       the level of that transaction
     */
    public void addChildren(BaseTransaction transaction, int level) {
        // The tree is walked depth-first, so recursion goes as deep as the tree.
        for (BaseTransaction child : transaction.getDirectChildren()) {
            addTransaction(child, level);
            addChildren(child, level + 1);
        }
    }

    /**
     * Add a single transaction
     *
     * @param transaction the transaction to add
     * @param level       the level of the transaction
     */
    private void addTransaction(BaseTransaction transaction, int level) {
        String key = "series" + level;
        Map series = json.get(key) == null ? new HashMap() : (Map) json.get(key);
        //the count should be the length of the series items (2 per row) + 1
        int id = series.size() == 0 ? 1 : series.size() / 2 + 1;
        count = Math.max(id, count);
        series.put(id + "Start", transaction.getStartTime());
        // An end time of -1 marks a transaction still running, so the current time is used and its
        // bar reaches to now.
        series.put(id + "End", transaction.getEndTime() == -1 ? System.currentTimeMillis() : transaction.getEndTime());
        json.put("series" + level, SerializeJson.serialize(series));
    }

    public Map getGraphJson() {
        return json;
    }
}
