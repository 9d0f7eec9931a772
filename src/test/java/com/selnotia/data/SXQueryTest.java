/*
 * Checks a pivot table fed by an SXQuery over an in-memory H2 database. The query runs with its
 * parameter when the definition is applied, and the table sums the amounts per region. refresh
 * runs the query again. A query that fails is refused and leaves the book's pivot caches as they
 * were.
 */
package com.selnotia.data;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.pivot.ItemSet;
import com.selnotia.ss.pivot.BookPivotCache;
import com.selnotia.ss.pivot.FieldSet;
import com.selnotia.ss.pivot.PivotCache;
import com.selnotia.ss.pivot.PivotDefinition;
import com.selnotia.util.InvalidArgumentException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** A pivot table over the rows of a database query. */
class SXQueryTest {

  @Test
  void theQueryRowsWithItsParameterFeedTheTable() throws Exception {
    try (Connection db = DriverManager.getConnection("jdbc:h2:mem:sales")) {
      try (Statement st = db.createStatement()) {
        st.execute("CREATE TABLE sales(region VARCHAR(10), amount DOUBLE)");
        st.execute("INSERT INTO sales VALUES ('East', 10), ('West', 20), ('East', 30), ('West', 2)");
      }
      Workbook book = new Workbook();
      book.initDefaults();
      WorksheetImpl sheet = book.getSheetAt(0);
      PivotCache pivots = new BookPivotCache(book);
      PivotDefinition def = pivots.createDefinition();
      // The parameter 5 fills the ?, so the West row with amount 2 is left out.
      SXQuery query = new SXQuery(db, "SELECT region AS \"Region\", amount AS \"Amount\" FROM sales WHERE amount > ?", 5);
      query.setConnectionName("3");
      def.getSource().setQuery(query);
      def.setDestination(sheet, 0, 0);
      PivotTable table = pivots.apply(def);
      FieldSet fs = table.getPivotRange();
      fs.addField(0, ItemSet.ROW);
      fs.addDataField(1, null, FieldSet.SUM);
      table.update();
      // Rows 2 and 3 hold East with 10 + 30 = 40 and West with 20, and row 4 holds the total 60;
      // the connection name set on the query becomes the cache's sheetName.
      assertEquals("East", sheet.getText(2, 0));
      assertEquals(40, sheet.getNumber(2, 1));
      assertEquals(20, sheet.getNumber(3, 1));
      assertEquals(60, sheet.getNumber(4, 1));
      assertEquals("3", fs.getCache().sheetName);

      try (Statement st = db.createStatement()) {
        st.execute("INSERT INTO sales VALUES ('West', 100)");
      }
      // refresh runs the query again over the new row, so West becomes 20 + 100 = 120.
      table.refresh();
      assertEquals(120, sheet.getNumber(3, 1));

      PivotDefinition bad = pivots.createDefinition();
      bad.getSource().setQuery(new SXQuery(db, "SELECT nothing FROM nowhere"));
      bad.setDestination(sheet, 10, 0);
      int caches = book.getPivotCache().getTableCount();
      // A query on a table that does not exist fails inside apply, which throws
      // InvalidArgumentException without adding a table to the book's pivot cache.
      assertThrows(InvalidArgumentException.class, () -> pivots.apply(bad));
      assertEquals(caches, book.getPivotCache().getTableCount());
    }
  }
}
