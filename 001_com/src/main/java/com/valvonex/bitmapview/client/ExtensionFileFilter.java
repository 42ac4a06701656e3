/*
 * File-chooser filter that accepts directories and any file whose lower-cased name extension is
 * registered, and that builds a description such as "Images (.png, .gif)" from a label and those
 * extensions. Extensions are the keys of a Hashtable, so the description lists them in the table's
 * enumeration order, not in insertion order. Adding an extension, or changing the label or the
 * display flag, clears the cached description so the next getDescription call rebuilds it.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {
   private String description;
   private String extension;
   /**
    * Keys are lower-cased extensions without the dot. Each value is this filter, and only the
    * presence of a key matters.
    */
   private Hashtable extensions = null;
   private String fullDescription = null;
   private String cachedDescription = null;
   private boolean useDescription = true;

   public ExtensionFileFilter() {
      this.extensions = new Hashtable();
      Messages.getMessage("FileTypeUnknown");
      Messages.getMessage("FileHidden");
   }

   private ExtensionFileFilter(String extension) {
      this(extension, (String)null);
   }

   private ExtensionFileFilter(String extension, String description) {
      this();
      if(extension != null) {
         this.addExtension(extension);
      }

      if(description != null) {
         this.setDescription(description);
      }

   }

   private ExtensionFileFilter(String[] filters) {
      this(filters, (String)null);
   }

   /**
    * Every array entry is added as an extension; a null array throws.
    */
   private ExtensionFileFilter(String[] filters, String description) {
      this();

      for(int i = 0; i < filters.length; ++i) {
         this.addExtension(filters[i]);
      }

      if(description != null) {
         this.setDescription(description);
      }

   }

   @Override
   public final boolean accept(File file) {
      // A null file is rejected, and directories are always accepted so the chooser can still
      // navigate.
      if(file != null) {
         if(file.isDirectory()) {
            return true;
         }

         String fileExtension;
         if((fileExtension = extensionOf(file)) != null && this.extensions.get(extensionOf(file)) != null) {
            return true;
         }
      }

      return false;
   }

   private static String extensionOf(File file) {
      String name;
      int dot;
      // "Scan.TIF" gives "tif". ".profile" has its dot at index 0 and gives null, and "file." ends
      // in the dot and also gives null.
      if(file != null && (dot = (name = file.getName()).lastIndexOf(46)) > 0 && dot < name.length() - 1) {
         return name.substring(dot + 1).toLowerCase();
      } else {
         return null;
      }
   }

   public final void addExtension(String extension) {
      if(this.extensions == null) {
         this.extensions = new Hashtable(5);
      }

      // Lower-casing makes "PNG" and "png" share one key, so duplicates collapse.
      this.extensions.put(extension.toLowerCase(), this);
      this.cachedDescription = null;
   }

   @Override
   public final String getDescription() {
      if(this.cachedDescription == null) {
         // The bare label is used only when a label exists and the flag is false. Otherwise the
         // extensions are appended: label "Images" with png and gif gives "Images (.png, .gif)",
         // no label gives "(.png, .gif)", and no extensions gives "Images ()".
         if(this.fullDescription != null && !this.useDescription) {
            this.cachedDescription = this.fullDescription;
         } else {
            this.cachedDescription = this.fullDescription == null?"(":this.fullDescription + " (";
            Enumeration keys = null;
            if((keys = this.extensions.keys()) != null && keys.hasMoreElements()) {
               String delimiter = ".";

               do {
                  ExtensionFileFilter filter = this;
                  StringBuilder builder = new StringBuilder();
                  filter.cachedDescription = builder.append(this.cachedDescription).append(delimiter).append((String)keys.nextElement()).toString();
                  // Only the first extension gets a bare "." prefix; each later one is preceded by
                  // ", .".
                  delimiter = ", .";
               } while(keys.hasMoreElements());
            }

            ExtensionFileFilter target = this;
            StringBuilder result = new StringBuilder();
            target.cachedDescription = result.append(this.cachedDescription).append(")").toString();
         }
      }

      return this.cachedDescription;
   }

   public final void setDescription(String description) {
      this.fullDescription = description;
      this.cachedDescription = null;
   }

   private void setUseDescription(boolean useDescription) {
      this.useDescription = useDescription;
      this.cachedDescription = null;
   }

   private boolean isUseDescription() {
      return this.useDescription;
   }
}
