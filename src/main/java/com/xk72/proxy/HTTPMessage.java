package com.xk72.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of header fields. Names keep the case they were added with, and lookups by name
 * ignore case. The same name may appear more than once.
 */
public class HTTPMessage implements Cloneable
{

  private ArrayList names = new ArrayList();

  private ArrayList values = new ArrayList();

  /**
   * Returns the value of the first field of the given name, or null if there is none.
   */
  public String getField(final String name)
  {
    final int i = indexOf(name);
    return i != -1 ? (String) values.get(i) : null;
  }

  /**
   * Returns the values of every field of the given name in order, or null if there is none.
   */
  public String[] getFieldValues(final String name)
  {
    final List found = new ArrayList();
    for (int i = 0; i < names.size(); i++)
    {
      if (((String) names.get(i)).equalsIgnoreCase(name))
      {
        found.add(values.get(i));
      }
    }
    return found.isEmpty() ? null : (String[]) found.toArray(new String[found.size()]);
  }

  /**
   * The field values, in field order.
   */
  public List getFieldValues()
  {
    return values;
  }

  /**
   * The field names, in field order.
   */
  public List getFieldNames()
  {
    return names;
  }

  /**
   * Returns the first field of the given name as a number, or -1 if it is absent or not a number.
   */
  public long getLongField(final String name)
  {
    return getLongField(name, -1);
  }

  public long getLongField(final String name, final long defaultValue)
  {
    final String value = getField(name);
    if (value != null)
    {
      try
      {
        return Long.parseLong(value.trim());
      } catch (final NumberFormatException e)
      {
        // not a number
      }
    }
    return defaultValue;
  }

  public int getFieldCount()
  {
    return names.size();
  }

  public String getFieldName(final int i)
  {
    return (String) names.get(i);
  }

  public String getFieldValue(final int i)
  {
    return (String) values.get(i);
  }

  /**
   * Adds a field after the existing ones.
   */
  public void addField(final String name, final String value)
  {
    names.add(name);
    values.add(value);
  }

  public void setField(final int i, final String name, final String value)
  {
    names.set(i, name);
    values.set(i, value);
  }

  /**
   * Removes every field of the given name.
   */
  public void removeField(final String name)
  {
    int i;
    while ((i = indexOf(name)) != -1)
    {
      removeField(i);
    }
  }

  public void removeField(final int i)
  {
    names.remove(i);
    values.remove(i);
  }

  private int indexOf(final String name)
  {
    for (int i = 0; i < names.size(); i++)
    {
      if (((String) names.get(i)).equalsIgnoreCase(name))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The line written before the fields. None here; HttpFields has the request or status line.
   */
  protected String getHeadLine()
  {
    return null;
  }

  /**
   * Writes the head line if any, each field as "Name: value" and the blank line that ends a header,
   * all in ISO-8859-1 with CRLF line ends.
   */
  public void write(final OutputStream out) throws IOException
  {
    final StringBuffer buf = new StringBuffer();
    if (getHeadLine() != null)
    {
      buf.append(getHeadLine()).append("\r\n");
    }
    for (int i = 0; i < names.size(); i++)
    {
      buf.append(names.get(i)).append(": ");
      buf.append(values.get(i) != null ? values.get(i) : "").append("\r\n");
    }
    buf.append("\r\n");
    out.write(buf.toString().getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * The header as it is written.
   */
  public String toString()
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      write(out);
    } catch (final IOException e)
    {
      // not thrown by a ByteArrayOutputStream
    }
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  public Object clone()
  {
    try
    {
      final HTTPMessage copy = (HTTPMessage) super.clone();
      copy.names = new ArrayList(names);
      copy.values = new ArrayList(values);
      return copy;
    } catch (final CloneNotSupportedException e)
    {
      throw new InternalError(e);
    }
  }

}
