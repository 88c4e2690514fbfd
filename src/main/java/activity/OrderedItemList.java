/*
 * Reorders a source list of ConnectParams by channel ids, where the first hideCount ids in the
 * order list name hidden items. setSourceList must be called before arrange, and enabledIds
 * reports the enabled flags that arrange sets.
 */
package activity;

import java.util.ArrayList;
import java.util.List;

import app.connection.ConnectParams;

public class OrderedItemList {

    private final ArrayList<ConnectParams> items;
    private List<ConnectParams> sourceList;

    public OrderedItemList(String orderKey) {
        items = new ArrayList<>();
        sourceList = null;
    }

    public List<Integer> enabledIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ConnectParams item : items) {
            if (item.enabled) {
                ids.add(item.channelId);
            }
        }
        return ids;
    }

    public void setSourceList(List<ConnectParams> list) {
        sourceList = list;
    }

    /**
     * Example: source ids 1,2,3,4 with orders [4,2,3] and hideCount 1: the visible pass adds 2 and
     * 3 enabled, the hidden pass adds 4 disabled, and unlisted 1 is inserted before the disabled
     * tail, giving 2,3,1,4.
     */
    public void arrange(List<Integer> orders, int hideCount) {
        items.clear();

        if (orders.isEmpty()) {
            items.addAll(sourceList);
            return;
        }

        ArrayList<ConnectParams> source = new ArrayList<>(sourceList);

        for (int index = hideCount; index < orders.size(); index++) {
            for (int i = 0; i < source.size(); i++) {
                ConnectParams item = source.get(i);
                if (item.channelId == orders.get(index)) {
                    item.enabled = true;
                    source.remove(i);
                    items.add(item);
                    // Stepping back re-checks the element that shifted into slot i after the
                    // removal.
                    i--;
                }
            }
        }

        int disabled = 0;
        for (int index = 0; index < hideCount; index++) {
            for (int i = 0; i < source.size(); i++) {
                ConnectParams item = source.get(i);
                if (item.channelId == orders.get(index)) {
                    item.enabled = false;
                    source.remove(i);
                    items.add(item);
                    disabled++;
                    i--;
                }
            }
        }

        // Unlisted items keep whatever enabled flag they already had.
        for (ConnectParams item : source) {
            int target = items.size() - disabled;
            items.add(target, item);
        }
    }

}
