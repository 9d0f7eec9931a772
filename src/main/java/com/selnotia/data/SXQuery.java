/*
 * Turns a parameterized SQL query into pivot cache data. bind checks the source and ties it to a
 * SheetModel. load runs the statement and feeds the column labels in as field names. It then
 * passes each row's values, field by field, through SourceReader before setting the record count
 * and refreshing the cache. The used flag and the connection name are only stored and returned
 * here.
 */
package com.selnotia.data;

import com.selnotia.ss.DataSource;
import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.ss.pivot.SourceReader;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An external data source of a pivot cache: a SQL query with its parameters, run on a database
 * connection, whose columns become the fields of the cache and whose rows its records. The book
 * keeps it under the name of its connection, which the cache definition writes as its
 * connection id.
 */
public class SXQuery implements DataSource
{
   private final Connection connection;
   private final String sql;
   private final Object[] parameters;
   private String connectionName;
   private SheetModel cache;
   private boolean used;

   /** a query of <code>sql</code>, whose <code>?</code> placeholders take <code>parameters</code> in order */
   public SXQuery(Connection connection, String sql, Object... parameters)
   {
      this.connection = connection;
      this.sql = sql;
      // The array is cloned, so later changes to the caller's array do not alter the query; a null
      // array means no parameters.
      this.parameters = parameters == null ? new Object[0] : parameters.clone();
      // A new query carries the name "1" until setConnectionName is called, and bind copies
      // whatever name is current into the sheet.
      this.connectionName = "1";
   }

   public String getCommandText()
   {
      return sql;
   }

   /** the name (connection id) the book keeps the connection under */
   public String getConnectionName()
   {
      return connectionName;
   }

   public void setConnectionName(String name)
   {
      connectionName = name;
   }

   public void bind(SheetModel sheet) throws InvalidArgumentException
   {
      // Both a connection and SQL text are required; if either is null, bind fails with the
      // message BadSource before the sheet is touched.
      if (connection == null || sql == null)
         throw new InvalidArgumentException("BadSource");
      this.cache = sheet;
      sheet.setSourceType((short)1);
      sheet.sheetName = connectionName;
   }

   public SheetModel getSheet()
   {
      return cache;
   }

   public void setUsed()
   {
      used = true;
   }

   public boolean isUsed()
   {
      return used;
   }

   /** runs the query and loads its columns as the fields of <code>cache</code> and its rows as records */
   public void load(SheetModel cache) throws InvalidArgumentException
   {
      // load works on the model passed in, not on the one stored by bind, and the statement and
      // result set are closed on every path.
      try (PreparedStatement st = connection.prepareStatement(sql))
      {
         // JDBC parameters count from 1, so parameters[0] fills the first ?.
         for (int i = 0; i < parameters.length; i++)
            st.setObject(i + 1, parameters[i]);
         try (ResultSet rs = st.executeQuery())
         {
            ResultSetMetaData meta = rs.getMetaData();
            int fields = meta.getColumnCount();
            CharBuffer[] names = new CharBuffer[fields];
            for (int i = 0; i < fields; i++)
               names[i] = new CharBuffer(meta.getColumnLabel(i + 1));
            // All rows are read before the cache is changed, so an SQLException while fetching
            // leaves the cache as it was.
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next())
            {
               Object[] row = new Object[fields];
               for (int i = 0; i < fields; i++)
                  row[i] = rs.getObject(i + 1);
               rows.add(row);
            }
            cache.setCellNames(names, null);
            for (Object[] row : rows)
               for (int i = 0; i < fields; i++)
                  SourceReader.addValue(cache, i, row[i]);
            // An empty result still sets the field names and gives zero records.
            cache.setRecordCount(rows.size());
            cache.refresh(true);
            SourceReader.loaded(cache);
         }
      }
      catch (SQLException e)
      {
         // Only the message of the SQLException is kept.
         throw new InvalidArgumentException(e.getMessage());
      }
   }
}
