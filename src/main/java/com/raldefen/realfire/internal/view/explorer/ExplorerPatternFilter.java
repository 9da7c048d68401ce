/*
 * Decides which explorer nodes show while filtering. setPattern stores a lowercase copy for length
 * checks, gives the raw pattern to a TextFilter for matching, and reloads the search settings from
 * preferences. isElementVisible always lets connection nodes through based only on their connected
 * state, and shows everything while the pattern is under three characters. It hides fields,
 * relationships or metadata that the settings exclude, then matches by search key, either directly
 * or through TreeFilter. isElementSelectable and isLeafMatch apply the same field and relationship
 * exclusions.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.common.TreeFilter;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import org.eclipse.jface.viewers.Viewer;

public class ExplorerPatternFilter extends TreeFilter {
  private String lowerPattern;
  private ExplorerSearchSettings searchSettings = new ExplorerSearchSettings();
  private ExplorerView view;
  private TextFilter textMatcher = new TextFilter(false);

  public ExplorerPatternFilter(ExplorerView view) {
    this.view = view;
  }

  @Override
  public void setPattern(String patternString) {
    // A null or blank pattern is stored as "", so the length check in isElementVisible sees a
    // string.
    lowerPattern = Dtils.isBlank(patternString) ? "" : patternString.toLowerCase();
    textMatcher.setPattern(patternString);
    // Settings are re-read with each new pattern, so preference changes apply from the next filter
    // change.
    searchSettings = Preferences.getExplorerSearchSettings();
    super.setPattern(patternString);
  }

  @Override
  public boolean isElementSelectable(Object element) {

    if (element instanceof ExplorerField && !searchSettings.isSearchFields()) return false;

    if ((element instanceof ExplorerParentField || element instanceof ExplorerChildField)
        && !searchSettings.isSearchRels()) return false;

    return true;
  }

  @Override
  public boolean isElementVisible(Viewer viewer, Object element) {
    // A connection node's visibility ignores the pattern completely; only connected connections
    // are shown.
    if (element instanceof ExplorerConnection) {
      return ((ExplorerConnection) element).getConnection().isConnected();
    }

    // For example, "ac" shows every node, while "acc" starts filtering, matching the
    // three-character prompt in ExplorerFilteredTree.
    if (lowerPattern.length() < 3) return true;

    if (element instanceof ExplorerField && !searchSettings.isSearchFields()) return false;

    if ((element instanceof ExplorerParentField || element instanceof ExplorerChildField)
        && !searchSettings.isSearchRels()) return false;

    if (element instanceof ExplorerMetadataBase && !searchSettings.isSearchMetadata())
      return false;

    // Nodes that cannot be searched inside are judged on their own search key alone; all others
    // defer to TreeFilter.
    if (!((ExplorerBase) element).canSearchInside()) {
      return matchesSearchKey(element);
    }

    return super.isElementVisible(viewer, element);
  }

  private boolean matchesSearchKey(Object o) {
    if (o == null) return false;

    // Patterns shorter than three characters never match here.
    if (lowerPattern == null || lowerPattern.length() < 3) return false;

    if (o instanceof ExplorerConnection) {
      ExplorerConnection exConn = (ExplorerConnection) o;
      if (!exConn.getConnection().isConnected())
        return false;
    }

    String key = ((ExplorerBase) o).getSearchKey();
    boolean result = false;
    if (key != null) {
      // Matching uses textMatcher with the raw pattern rather than lowerPattern. A node with a
      // null search key never matches.
      result = textMatcher.matches(key);
    }

    return result;
  }

  @Override
  protected boolean isLeafMatch(Viewer viewer, Object element) {
    // Excluded fields and relationships count as leaf matches here, while isElementVisible hides
    // them before TreeFilter is reached.
    if (element instanceof ExplorerField && !searchSettings.isSearchFields()) return true;

    if ((element instanceof ExplorerParentField || element instanceof ExplorerChildField)
        && !searchSettings.isSearchRels()) return true;

    return matchesSearchKey(element);
  }
}
