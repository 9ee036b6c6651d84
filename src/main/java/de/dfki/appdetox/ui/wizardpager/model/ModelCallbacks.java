/*
 * Listener contract for a change in one page's data or in the sequence of pages shown.
 */
package de.dfki.appdetox.ui.wizardpager.model;

public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
