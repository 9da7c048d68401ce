/*
 * Holds a data table's rows and derives what the table shows: the filtered and sorted row list,
 * formatted cell text, images, tooltips and the status line. setRecords installs the rows.
 * applyFilter rebuilds filteredRecords on a background thread by chaining the builder's record
 * filter, the optional DatatableFilter and the text filter. It then posts the callback and the
 * status text to the UI thread. formatValue feeds display, text matching and the default tooltip,
 * so changing it changes what a search finds.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.common.datatable.filter.DatatableFilterEngine;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.grid.SortState;
import com.raldefen.realfire.internal.connection.ConnectionActions;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatatableModel<T> {
  private static final Logger logger = LoggerFactory.getLogger(DatatableModel.class);
  
  /**
   * Shared by every formatValue call, including calls from parallel filter streams; formatNumber
   * locks each format while it is in use.
   */
  private NumberFormat decimalFormat = new DecimalFormat("###,##0.00");
  private NumberFormat integerFormat = new DecimalFormat("###,##0");
  private DataTableBuilder<T> config = new DataTableBuilder<T>();
  private DatatableFilterEngine<T> filterEngine;
  private List<T> records = new ArrayList<>();
  private List<T> filteredRecords = new ArrayList<>();
  private List<SortState> sortStates = new ArrayList<>();
  /**
   * Keyed by column label, so columns with the same label share the first comparator built for
   * that label.
   */
  private Map<String, Comparator<T>> comparators = new HashMap<>();
  private TextFilter textFilter = new TextFilter(true);
  private TextFilter negativeFilter = new TextFilter(false);
  /**
   * The columns the text filter searches: every column except boolean ones and those whose type is
   * excluded from filtering. Computed once in the constructor.
   */
  private List<ColumnDefinition<T>> filterableColumns;
  /**
   * Set by updateStatus: in tree mode these count every node, in flat mode only rows. isFiltered
   * compares the two.
   */
  private int totalCount = 0;
  private int filteredCount = 0;
  private boolean blankBooleans;
  private DatatableFilter filter;
  /** Counts the filter runs: only the newest run sets the filtered records. */
  private final AtomicInteger filterRuns = new AtomicInteger();

  public DatatableModel(DataTableBuilder<T> config) {
    this.config = config;
    filterEngine = new DatatableFilterEngine<T>(config);
    
    filterableColumns = config.getColumns().stream()
        .filter(c -> {
          return c.getType() != ColumnType.boolean_
              && !c.getType().isExcludedFromFilter();
        })
        .collect(Collectors.toList());
  }

  /**
   * Both fields point at the same list until applyFilter replaces filteredRecords, so sorting
   * before that reorders the caller's list. The current filters are not reapplied here.
   */
  public DatatableModel<T> setRecords(List<T> records) {
    this.records = records;
    this.filteredRecords = records;
    updateStatus();
    
    return this;
  }
  
  public List<SortState> getSortStates() {
    return sortStates;
  }

  /**
   * Only filteredRecords is sorted, and the sort state holds just this column. The next
   * applyFilter rebuilds rows in the order of records.
   */
  public void sortByColumn(int columnIndex, SortDirectionEnum direction, boolean shiftPressed) {
    var col = config.getColumns().get(columnIndex);
    // Reversing also moves blank values to the end: ascending ["", "b", "A"] in a text column
    // gives "", "A", "b", and descending gives "b", "A", "".
    var comparator = direction == SortDirectionEnum.ASC ? getComparator(col) : getComparator(col).reversed();
    filteredRecords.sort(comparator);
    
    sortStates.clear();
    sortStates.add(new SortState(columnIndex, direction));
  }

  public Image getImage(ColumnDefinition<T> col, T value) {
    // Boolean columns always get an image from UIResources, a checkmark only when the value is
    // true. Other columns use the column's image provider, and a provider that throws yields no
    // image.
    if(col.getType() == ColumnType.boolean_) {
      if(TypeUtils.toBoolean(col.getValueGetter().apply(value)))
        return UIResources.getImage("icons2/checkmark.png;icons2/checkmark_dark.png");
      else
        return UIResources.getImage("");
    }
    
    if(col.getImageProvider() == null)
      return null;
    
    try {
      return col.getImageProvider().apply(value);
    } catch(Exception ex) {
      System.err.println("Exception while getting Column image for " + col.getUILabel() + " " + ex.toString());
      
      return null;
    }
  }
  
  /**
   * Blank values, judged by their string form, sort before everything else. Text compares
   * case-insensitively, numeric types compare as doubles, and dates and booleans compare by their
   * converted values. Types outside the switch, and any exception such as a failed conversion,
   * compare as equal (0).
   */
  public Comparator<T> getComparator(ColumnDefinition<T> col) {
    if(comparators.containsKey(col.getUILabel()))
      return comparators.get(col.getUILabel());
    
    Comparator<T> comparator = (o1, o2) -> {
      try {
        Object v1 = col.getValueGetter().apply(o1);
        Object v2 = col.getValueGetter().apply(o2);
        if(v1 == null && v2 == null)
          return 0;
        
        // A blank v1 is equal to a blank v2 and comes before any non-blank v2.
        if(Dtils.isBlank(TypeUtils.toString(v1)))
          return Dtils.isBlank(TypeUtils.toString(v2)) ? 0 : -1;
        
        if(Dtils.isBlank(TypeUtils.toString(v2)))
          return 1;
        
        int cmp = 0;
        
        switch(col.getType()) {
          case text:
            cmp = TypeUtils.toString(v1).compareToIgnoreCase(TypeUtils.toString(v2));
            break;
          case number:
          case percent:
          case int_:
            return TypeUtils.toDouble(v1).compareTo(TypeUtils.toDouble(v2));
            
          case boolean_:
            return TypeUtils.toBoolean(v1).compareTo(TypeUtils.toBoolean(v2));

          case datetime:
            return TypeUtils.toDateTime(v1).compareTo(TypeUtils.toDateTime(v2));

          case date:
            return TypeUtils.toDate(v1).compareTo(TypeUtils.toDate(v2));
        }
        
        return cmp;
        
      } catch(Exception ex) {
        ex.printStackTrace();
        
        return 0;
      }
    };
    
    comparators.put(col.getUILabel(), comparator);
    
    return comparator;
  }

  public T getRecord(int index) {
    // The index refers to the visible, filtered and sorted list, not to records.
    return filteredRecords.get(index);
  }

  public DatatableModel<T> setTextFilter(String text, Runnable callback) {
    this.textFilter.setText(text);

    // The text is stored before the background run starts, so that run sees the new text.
    applyFilter(callback);
    
    return this;
  }

  public DatatableModel<T> setNegativeFilter(String exceptionText) {
    // The filter is not reapplied; the new text is only used by matchesNegative.
    this.negativeFilter.setText(exceptionText);
    
    return this;
  }

  public void applyFilter(Runnable callback) {
    setStatus("Filtering Records...");
    
    // Filtering runs in the background. The callback is posted to the UI thread, and the status is
    // recomputed afterwards. A run that a newer run overtook leaves the newer rows.
    int run = filterRuns.incrementAndGet();
    Utils.runBackground(() -> {
      new StopWatch();
      
      Stream<T> stream = records.parallelStream();
      
      if(config.getRecordFilter() != null)
        stream = stream.filter(config.getRecordFilter());
      
      if(filter != null)
        stream = stream.filter(r -> filterEngine.matches(filter, r));
      
      List<T> filteredRecords;
      
      // Without text, every row left by the earlier filters is kept. In tree mode only top-level
      // records are tested, and a matching record keeps all its children. In flat mode every row
      // is tested against the columns.
      if(textFilter.isEmpty())
        filteredRecords = stream.collect(Collectors.toList());
      else if(config.isTree())
        filteredRecords = collectMatches(stream);
      else
        filteredRecords = stream.filter(this::matchesAnyColumn).collect(Collectors.toList());
      
      if(run == filterRuns.get())
        this.filteredRecords = filteredRecords;

      if(callback != null)
        Utils.runInUiThread(callback);

      // Node counting happens on this background thread; only the status text is posted to the UI
      // thread.
      updateStatus();
    });
  }
  
  /**
   * forEachOrdered gives one element at a time in encounter order, so the plain list stays
   * consistent and keeps the original order despite the parallel source.
   */
  private List<T> collectMatches(Stream<T> candidates) {
    List<T> matches = new ArrayList<>();
    
    candidates.forEachOrdered(record -> {
      if(matchesFilter(record)) {
        matches.add(record);
      }
    });
    
    return matches;
  }

  private boolean matchesFilter(T record) {
    //If top level node is matched, return it with all child nodes
    if(matchesAnyColumn(record))
      return true;
    else
      return false;
  }

  private boolean matchesAnyColumn(T record) {
    if(textFilter.isEmpty())
      return true;
    
    // Search keys are tried first; a row matches if any key or any filterable column matches.
    if(config.getSearchKeys() != null && Utils.nonNullList(config.getSearchKeys().apply(record)).stream().anyMatch(textFilter::matches))
      return true;
    
    Optional<?> match = filterableColumns
        .parallelStream()
        .filter(c -> matchesColumn(c, record))
        .findAny();
    
    return match.isPresent();
  }

  public boolean matchesColumn(ColumnDefinition<T> c, T record) {
    // A filter value provider overrides formatting, and a null from it is tested as "null".
    // Otherwise the formatted text is tested: in an English locale, 1234.5 in a number column is
    // tested as "1,234.50".
    Object colValue = c.getFilterValueProvider() != null ? c.getFilterValueProvider().apply(record) : formatValue(c, record);
    
    return textFilter.matches(String.valueOf(colValue));
  }

  public boolean matchesNegative(String text) {
    // An empty negative filter lets every text through.
    if(negativeFilter.isEmpty() || negativeFilter.matches(text))
      return true;
    else
      return false;
    
  }

  public String getTextFilterValue() {
    return textFilter.getText();
  }

  public boolean isTextFilterEmpty() {
    return textFilter.isEmpty();
  }

  public boolean isFiltered() {
    if(filteredCount != totalCount)
      return true;
    else
      return false;
  }

  public void updateStatus() {
    // Without a status consumer nothing is recounted, so totalCount, filteredCount and isFiltered
    // keep their old values.
    if(config.getStatusConsumer() == null)
      return;
    
    if(records.isEmpty()) {
      Utils.runInUiThread(() -> setStatus(config.getEmptyMessage()));
      return; 
    }
    
    // The total counts children through ChildrenProvider.getChildren, while the visible count uses
    // getChildren2, which prefers the tree provider.
    if(config.isTree()) {
      this.totalCount = 0;
      
      for(T record : records)
        this.totalCount += countAllNodes(record);
      
      this.filteredCount = 0;
      
      for(T record : filteredRecords)
        this.filteredCount += countVisibleNodes(record); 
      
    } else {
      this.totalCount = records.size();
      this.filteredCount = filteredRecords.size();
    }
    
    // Example: 3 of 10 rows gives "3 of 10 " plus the records label, and a filter named Open
    // appends " (Filter: Open)". Equal counts show only the total.
    String status = isFiltered() 
        ? Utils.formatLongNumber(filteredCount) + " of " + Utils.formatLongNumber(this.totalCount) + " " + config.getRecordsLabel()
        : Utils.formatLongNumber(this.totalCount) + " " + config.getRecordsLabel();
    
    if(filter != null)
      status += " (Filter: " + filter.getName() + ")";
    
    // The lambda needs an effectively final copy because status is reassigned above.
    String finalStatus = status;
    
    Utils.runInUiThread(() -> setStatus(finalStatus));
  }

  private void setStatus(String status) {
    if(config.getStatusConsumer() != null)
      config.getStatusConsumer().accept(status);
  }

  /**
   * Counts the record plus all descendants. Example: a root with two children, one of which has
   * one child, counts 4. Records that are not ChildrenProviders, or a table without children
   * enabled, count 1.
   */
  private int countVisibleNodes(T record) {
    int count = 1; //Start with the current record
    
    if(record instanceof ChildrenProvider && config.isChildrenEnabled()) { 
      List<T> children = getChildren2(record);
      
      if(children != null) {
        for(T child : children)
          count += countVisibleNodes(child);
        
        return count;
        
      } else
        return count;
      
    } else
      return count;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private int countAllNodes(T record) {
    int count = 1; //Start with the current record
    
    if(record instanceof ChildrenProvider && config.isChildrenEnabled()) { 
      List<T> children = ((ChildrenProvider) record).getChildren();
      
      if(children != null) {
        for(T child : children)
          count += countAllNodes(child);
        
        return count;
        
      } else
        return count;
      
    } else
      return count;
  }

  /**
   * Checks run in order: a UILabelProvider's label, then null (the column's null text or ""), then
   * blank text (""), then formatting by column type. Examples: Integer 1234 in a number column
   * gives "1,234", Double 1234.5 gives "1,234.50", and percent 12.5 gives "12.50%" without
   * scaling. The value getter runs outside the try, so its exceptions propagate; formatting errors
   * are logged and fall back to String.valueOf.
   */
  public Object formatValue(ColumnDefinition<T> col, T record) {
    Object cv = col.getValueGetter().apply(record);
    
    try {
      if(cv instanceof UILabelProvider)
        return ((UILabelProvider) cv).getUILabel();
      
      if(cv == null)
        return Dtils.firstNotBlank(col.getNullText(), "");

      if(Dtils.isBlank(TypeUtils.toString(cv)))
        return ""; 
      
      if(col.getType() == ColumnType.boolean_) {
        if(blankBooleans)
          return "";
        else
          return cv == null ? false : TypeUtils.toBoolean(cv);
          
      } else if(col.getType() == ColumnType.datetime)
        return Utils.formatDatetimePreference(TypeUtils.toDateTime(cv));
      
      else if(col.getType() == ColumnType.date)
        return Utils.formatDate(TypeUtils.toDate(cv));
      
      else if(col.getType() == ColumnType.percent)
        return formatNumber(decimalFormat, TypeUtils.toDouble(cv)) + "%";
      
      else if(col.getType() == ColumnType.number) {
        if(cv instanceof Integer || cv instanceof Long)
          return formatNumber(integerFormat, TypeUtils.toLong(cv)); //Treat as int if it is a Integer or Long class
        else
          return formatNumber(decimalFormat, TypeUtils.toDouble(cv));
        
      } else if(col.getType() == ColumnType.int_)
        return formatNumber(integerFormat, TypeUtils.toLong(cv));
      
      return cv;
      
    } catch(Throwable ex) {
      String message = "Exception while formatting value " + cv + " for column [" + config.getName() + "/" + col.getUILabel() + "]" + ex.toString();
      logger.warn(message);
      
      return String.valueOf(cv);
    }
  }

  private static String formatNumber(NumberFormat format, Object value) {
    // DecimalFormat keeps internal state, so each instance is used by one thread at a time.
    synchronized(format) {
      return format.format(value);
    }
  }

  public List<T> getFilteredRecords() {
    return filteredRecords;
  }

  public List<T> getRecords() {
    return records;
  }
  
  @SuppressWarnings({"unchecked", "rawtypes"})
  public String getTooltip(ColumnDefinition<T> col, T record) {
    if(record instanceof CrudStatusProvider) {
      String error = Dtils.toCsv(((CrudStatusProvider) record).getErrors());
      
      if(Dtils.isNotBlank(error))
        return error;
    }
    
    if(col.getTooltipProvider() != null)
      return col.getTooltipProvider().apply(record);
    
    if(config.getTooltipProvider() != null)
      return config.getTooltipProvider().apply(record);
    
    return ConnectionActions.describeRecord(
        config.getConnection(), TypeUtils.toString(formatValue(col, record)));
  }
  
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<T> getChildren2(T record) {
    if(config.getTreeProvider() != null) {
      return config.getTreeProvider().getChildren(record);
    } else if(record instanceof ChildrenProvider) {
      if(textFilter.isEmpty())
        return ((ChildrenProvider) record).getChildren();
      else 
        return ((ChildrenProvider) record).getChildren();
    }
    
    return new ArrayList<>();
  }

  public void setCellValue(ColumnDefinition<T> c, T record, Object value) {
    // Without a value setter the edit is dropped and no change listener is notified.
    if(c.getValueSetter() == null)
      return;
    
    Object newValue = value;
    
    // The value is converted to the column's type before the setter sees it; any other type is
    // stored as a string.
    if(c.getType() == ColumnType.int_) {
      newValue = TypeUtils.toLong(value);
    }else if(c.getType() == ColumnType.number || c.getType() == ColumnType.percent) {
        newValue = TypeUtils.toDouble(value);
    }else if(c.getType() == ColumnType.boolean_) {
      newValue = TypeUtils.toBoolean(value);
    }else if(c.getType() == ColumnType.date) {
      newValue = TypeUtils.toDate(value);
    }else if(c.getType() == ColumnType.datetime) {
      newValue = TypeUtils.toDateTime(value);
    }else {
      newValue = TypeUtils.toString(newValue);
    }
      
    c.getValueSetter().accept(record, newValue);
    
    // The listener receives the full record list, not the filtered one.
    if(config.getOnEntriesChanged() != null)
      config.getOnEntriesChanged().accept(records);
  }

  public String formatValueString(ColumnDefinition<T> col, T record) {
    Object cv = formatValue(col, record);
    
    return String.valueOf(cv);
  }

  public DatatableModel<T> setBlankBooleans(boolean blankBooleans) {
    this.blankBooleans = blankBooleans;
    
    return this;
  }

  /**
   * The filter is reapplied in the background without a callback; the status is refreshed when
   * that run ends.
   */
  public void setFilter(DatatableFilter filter) {
    this.filter = filter;
    applyFilter(null);
  }

  public DatatableFilter getFilter() {
    return filter;
  }

  @SuppressWarnings("unchecked")
  public boolean hasChildren(Object el) {
    if(!config.isTree())
      return false;
    
    if(config.getTreeProvider() != null)
      return config.getTreeProvider().hasChildren((T) el);
    else if(config.isChildrenEnabled()) {
      var children = getChildren2((T) el);
      return children != null && !children.isEmpty() ? true:false;
    }else 
      return true;
  }

}
