/*
 * Streams an indented XML document with a DIDL-Lite root element to a Writer. A stack of open
 * Element objects holds each element's state. An element's start tag is held back until it gets a
 * child or text, so attributes can still be added after startTag, and an element closed with
 * nothing inside is written as a self-closing tag. Calls must nest: startDocument once, each
 * startTag matched by an endTag with the same name, then endDocument when only the root is left.
 */
package app.media;

import java.util.ArrayList;

public final class DidlWriter
{
   public java.io.Writer                   writer;

   /**
    * The first entry is the innermost open element and the last is the root, pushed by
    * startDocument at depth 0.
    */
   public java.util.ArrayDeque<Element>    stack;
   public boolean                          documentStarted;


   public DidlWriter(java.io.Writer writer)
   {
      this.stack = new java.util.ArrayDeque<Element>();
      this.writer = writer;
      this.documentStarted = false;
   }

   /**
    * The root is pushed but not yet written; its start tag is written when its first child or text
    * arrives.
    */
   public void startDocument() throws java.io.IOException
   {
      if (this.documentStarted == true)
      {
         throw new IllegalStateException("Already have a document");
      }
      this.documentStarted = true;
      this.writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
      Element rootElement = new Element("DIDL-Lite", 0, this.writer);
      this.stack.addFirst(rootElement);
   }

   public void endDocument() throws java.io.IOException, java.lang.IllegalStateException
   {
      // A size other than 1 means some startTag has no matching endTag yet, or the root is already
      // closed.
      if (!this.documentStarted || this.stack.size() != 1)
      {
         throw new IllegalStateException("Misbalanced XML " + String.valueOf(documentStarted) + " " + String.valueOf(stack.size()));
      }
      this.stack.getFirst().close("DIDL-Lite");
      this.stack.removeFirst();
   }

   public void endTag(String element) throws java.io.IOException
   {
      if (this.stack.size() == 0)
      {
         throw new IllegalStateException("Incorrect end tag");
      }
      // Element.close throws on a name mismatch before the pop, so a failed endTag leaves the
      // stack unchanged.
      Element top = this.stack.getFirst();
      top.close(element);

      this.stack.removeFirst();
   }

   public void writeText(String text) throws java.io.IOException
   {
      if (this.stack.size() == 0)
      {
         throw new IllegalStateException("Incorrect end tag");
      }
      // Text goes inline after the start tag, and tagClosed makes close write the end tag on the
      // same line with no indent: writeElement("dc:title", "A & B") at depth 2 writes "
      // <dc:title>A &amp; B</dc:title>" and a newline.
      Element top = this.stack.getFirst();
      top.writeStartTagEnd();
      top.tagClosed = true;
      this.writer.append(escape(text));
   }

   /**
    * Text and attribute values as XML: "Tom & Jerry" is written "Tom &amp; Jerry".
    */
   public static String escape(String text)
   {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   public void startTag(String element) throws java.io.IOException
   {
      Element top = this.stack.getFirst();
      // The parent is getting a child, so its start tag has to be written now.
      top.writeStartTagEnd();
      top = this.stack.getFirst();
      // One newline after the parent's ">" puts the child on its own line; it is skipped once the
      // parent has had inline text or a newline.
      if (!top.tagClosed && !top.newlineWritten)
      {
         top.writer.append("\n");
      }
      top.newlineWritten = true;
      // Depth equals the number of open elements, so root children get depth 1, their children
      // depth 2, and so on.
      int topLevel = this.stack.size();
      Element newEl = new Element(element, topLevel, this.writer);
      this.stack.addFirst(newEl);
   }

   public void addAttribute(String name, String value)
   {
      Element top = this.stack.getFirst();
      // Attributes are written with the start tag, so they must be added before any child or text
      // of this element.
      if (top.hasContent == true)
         throw new IllegalStateException("attributes already written");
      java.util.ArrayList<android.util.Pair<String, String>> attr = top.attributes;
      android.util.Pair<String, String> p = new android.util.Pair<String, String>(name, value);
      attr.add(p);
   }

   public void writeElement(String element, String text) throws java.io.IOException
   {
      startTag(element);
      writeText(text);
      endTag(element);
   }

   /**
    * Holds one open element; hasContent means its start tag has been written, tagClosed that text
    * was written inside it, and newlineWritten that a newline followed its start tag.
    */
   public final class Element
   {
      public Element(String tagName, int depth, java.io.Writer writer)
      {
         this.tagName = tagName;
         hasContent = false;
         this.writer = writer;
         this.depth = depth;
         this.newlineWritten = false;
         this.attributes = new java.util.ArrayList<android.util.Pair<String, String>>();
      }

      public final int depth;
      public boolean hasContent;
      public String tagName;
      public java.io.Writer writer;
      public ArrayList<android.util.Pair<String, String>> attributes;
      public boolean tagClosed = false;
      public boolean newlineWritten;

      public final void writeAttributes() throws java.io.IOException
      {
         int i = this.attributes.size();
         if (i > 0)
         {
            java.util.Iterator<android.util.Pair<String, String>> it = this.attributes.iterator();
            while (it.hasNext())
            {
               android.util.Pair<String, String> p = it.next();
               // Names go out as given; only values are escaped.
               this.writer.append(" ");
               this.writer.append(p.first);
               this.writer.append("=\"");
               this.writer.append(escape(p.second));
               this.writer.append("\"");
            }
         }
      }

      public final void close(String closing) throws java.io.IOException
      {

         if (closing.equals(this.tagName) == false) throw new IllegalStateException("Mismatched tag " + tagName + " vs " + closing);
         // With no start tag written yet, the whole element becomes one indented tag such as "
         // <res/>".
         if (this.hasContent == false)
         {
            this.indent();
            this.writer.append("<");
            this.writer.append(this.tagName);
            this.writeAttributes();
            this.writer.append("/>\n");
         }
         else
         {
            // After inline text the end tag stays on the text's line; after child elements it is
            // indented to line up with the start tag.
            if (!tagClosed)
            {
               this.indent();
            }
            this.writer.append("</");
            this.writer.append(this.tagName);
            this.writer.append(">\n");
         }
      }

      public final void indent() throws java.io.IOException
      {
         // Two spaces per level, so depth 3 gives six spaces.
         for (int d = 0; d < this.depth; d++)
            this.writer.append("  ");
      }

      public final void writeStartTagEnd() throws java.io.IOException
      {
         // The guard makes repeated calls harmless, since startTag and writeText call this on
         // every child or text.
         if (this.hasContent == false)
         {
            indent();
            writer.append("<");
            writer.append(this.tagName);
            this.writeAttributes();
            this.writer.append(">");
            this.hasContent = true;
         }
      }
   }

}
