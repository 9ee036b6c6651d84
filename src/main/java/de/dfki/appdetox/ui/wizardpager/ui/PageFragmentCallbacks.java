/*
 * Lets a wizard page fragment fetch its Page model by key.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import de.dfki.appdetox.ui.wizardpager.model.Page;

public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
