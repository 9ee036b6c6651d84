/*
 * Common contract that lets single pages and page groups be searched by key and flattened in
 * order.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import java.util.ArrayList;

public interface PageTreeNode {
    Page findByKey(String key);

    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
