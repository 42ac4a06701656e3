/*
 * Keeps parsed annotations in one Vector and answers two questions per user label: did they
 * annotate, and has every top-level annotation been given a status. The Reader constructor and
 * loadAnnotations parse markup through Annotation.readAnnotations and either adopt the result or
 * append it, so several files can be merged before querying.
 */
package com.dorviza.annotations;

import com.valvonex.bitmapview.client.Annotation;
import com.valvonex.bitmapview.client.ObjectList;
import com.valvonex.bitmapview.client.PreferenceStore;
import com.valvonex.core.MarkupReader;
import com.valvonex.core.MessageException;
import com.valvonex.core.Node2;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Vector;

/** Holds the annotations of a document. Can detect states that the viewer is concerned with:
 * 1.	Has this user contributed annotations.
 * 2.	Has this user reviewed the document
 */
public class AnnotationList {
	/**
	 * Null only when the Vector constructor was given null; both queries check this first. Parsed
	 * ObjectList results are stored here directly, so ObjectList must be a Vector type.
	 */
	private Vector annotations;
	
	public AnnotationList(Reader reader) throws MessageException, IOException {
		ObjectList newAnnotations = Annotation.readAnnotations(
			Node2.findNextElement(new MarkupReader(reader)),
			0,
			"dummyUserName",
			null,
			true,
			new Point2D.Double(0d, 0d),
			new Point2D.Double(0d, 0d),
			null,
			null);
		// In a constructor the field is still null here, so the parsed list is always adopted as
		// is.
		if (annotations == null) 
			annotations = newAnnotations;
		else 
			annotations.addAll(newAnnotations);
	}

	public AnnotationList(Vector annotations) {
		this.annotations = annotations;
	}
	
	/** Add the annotations from the reader to this list */
	public final void loadAnnotations(Reader annotationReader) throws MessageException, IOException {
		ObjectList newAnnotations = Annotation.readAnnotations(
			Node2.findNextElement(new MarkupReader(annotationReader)),
			0,
			"dummyUserName",
			null,
			true,
			new Point2D.Double(0d, 0d),
			new Point2D.Double(0d, 0d),
			null,
			null);
		// A second load appends with addAll; annotations that are already present are not filtered
		// out.
		if (annotations == null) 
			annotations = newAnnotations;
		else 
			annotations.addAll(newAnnotations);
	}

	/** @return true if there are any annotation from the labelled user */
	public final boolean hasAnnotation(String userLabel, boolean includeRepliesByUser, boolean viewOnly) {
		if (annotations == null) return false;
		// A null or blank label matches anyone, so the answer is just whether the list is
		// non-empty.
		if (userLabel == null || userLabel.trim().length() == 0) {
			return annotations != null && annotations.size() > 0;
		}
		// Both sides are normalized, and equalsIgnoreCase also ignores case, so "abc" matches a
		// label of "ABC".
		userLabel = PreferenceStore.normalizeName(userLabel);
		Iterator it = annotations.iterator();
		while (it.hasNext()) {
			Annotation a = (Annotation)it.next();
			if (!includeRepliesByUser && a.isCommentReply())
				continue;
			// Status annotations, and annotations not read from a file, never count as the user's
			// contribution.
			if (!a.isStatusAnnotation() && a.isFromFile() 
					&& userLabel.equalsIgnoreCase(PreferenceStore.normalizeName(a.getLabel())))
				return true;
		}
		return false;		
	}
	
	public final boolean isReviewed(String userLabel) {
		// With no list there is nothing left to review, unlike hasAnnotation, which returns false
		// here.
		if (annotations == null) return true;
		// With a blank label, each annotation only needs some status other than none from anyone.
		boolean allOK = userLabel == null || userLabel.trim().length() == 0;
		Iterator it = annotations.iterator();
		while (it.hasNext()) {
			Annotation a = (Annotation)it.next();
			// Only live top-level annotations need a status, so replies, status entries, deleted
			// ones and children are skipped.
			if (a.isCommentReply() || a.isStatusAnnotation() || a.isDeleted() || a.hasParent())
				continue;
			if (allOK) {
				if (!a.hasNonNoneStatus()) return false;
			} else {
				String s = a.getStatusOf(userLabel);
				// The first annotation with no status, or the status "None", for this user ends
				// the scan with false.
				if (s == null || s.equals("None"))
					return false;
			}
		}
		// This is also true when every annotation was skipped, for example a list that holds only
		// replies.
		return true;
	}
	
	private static void runDemo() {
		String xfdfFile = "\\\\fileserver.example\\share"
			+"\\views"
			+"\\annotations.xfdf";
		String initials = "ABC";
		try {
			Reader annotationReader = null;
			annotationReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(xfdfFile)),"UTF8"));
			AnnotationList list = new AnnotationList(annotationReader);
			boolean reviewed = list.isReviewed(initials);
			boolean annotated = list.hasAnnotation(initials, false, false);
			System.out.println("User "+initials+(annotated ? " annotated" : " did not annotate"));
			System.out.println("User "+initials+(reviewed ? " reviewed" : " did not review"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessageException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
