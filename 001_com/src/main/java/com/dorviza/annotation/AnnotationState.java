package com.dorviza.annotation;

import com.valvonex.bitmapview.client.Annotation;
import com.valvonex.bitmapview.client.ItemList;
import com.valvonex.bitmapview.client.Settings;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.Node2;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Vector;

/**
 * The AnnotationState maintains a list of annotations and provides
 * methods useful to validate and operate on the data contained in it 
 */
public class AnnotationState
{
    private Vector annotations;

    /**
     * Starts with no list; addAnnotations makes the first parsed list the backing list.
     */
    public AnnotationState( Reader in ) throws IOException, FormattedException, Exception
    {
        addAnnotations( in );
    }

    /**
     * Keeps the given Vector itself, so later addAnnotations calls append to the caller's vector.
     * A null list is replaced by the first parsed list.
     */
    public AnnotationState( Vector list )
    {
        annotations = list;
    }

    /**
     * parses the given Reader instance for annotations 
     * and adds them to any existing annotations registered with the state.
     * 
     * @param in a Reader instance containing the annotations markup
     * 
     * @throws IOException
     * @throws FormattedException
     * @throws Exception
     */
    public final void addAnnotations( Reader in ) throws IOException, FormattedException, Exception
    {
        MarkupReader mr = new MarkupReader( in );
        Node2 node = Node2.parse( mr );
        ItemList list = Annotation.parseAnnotations( node, 0, "dummyUserName", null, true, new Point2D.Double( 0, 0 ), new Point2D.Double( 0, 0 ), null, null);

        // A null parse result leaves the current annotations unchanged.
        if ( list != null ) {
            // The first parsed list is used as it is; later lists are appended to it.
            if ( annotations == null )
                this.annotations = list;
            else
                this.annotations.addAll( list );
        }
    }

    /**
     * checks if an annotation is associated with the given user display name and returns true if it is the case
     * 
     * @param displayName the display name to check
     * 
     * @return true if an annotation was matched with the given display name
     */
    public boolean userSubmittedAnnotation( String displayName, boolean allowReplies, boolean allowReviewed )
    {
        // With no list at all, even an empty display name reports no submission.
        if ( annotations == null )
            return false;

        // if displayName is empty or null. Return whether there are any annotations left
        //
        if ( displayName == null || displayName.trim().length() == 0 )
            return ( ( annotations != null && annotations.size() > 0 ) ? true : false );

        String asciiDisplayName = Settings.toAscii( displayName );
        for ( Iterator iter = annotations.iterator(); iter.hasNext(); ) {
            Annotation annotation = (Annotation)iter.next();
            // Replies and reviewed annotations count only when the matching flag allows them.
            if ( ( annotation.isReply() && allowReplies == false ) || ( annotation.hasReviewState() && allowReviewed == false ) )
                continue;

            // Annotations that are not persisted never count, whatever the flags.
            if ( annotation.isPersisted() == false )
                continue;

            String asciiLabel = Settings.toAscii( annotation.getDisplayName() );
            // Both names are converted to ASCII first and compared ignoring case.
            if ( asciiDisplayName.equalsIgnoreCase( asciiLabel ) )
                return true;
        }

        return false;
    }

    /**
     * checks if all the top-level annotations have been given a status by the given user
     * (or any status at all if no user is given).
     * 
     * @param displayName the display name of the reviewing party
     * 
     * @return true if no annotations are left without a status
     */
    public boolean userReviewedAllAnnotations( String displayName )
    {
        // A null list counts as fully reviewed, as does an empty one through the loop below.
        if ( annotations == null )
            return true;

        // If a displayName is given use its status on each annotation.
        // Otherwise just check if all annotations have SOME status
        //
        boolean displayNameIsEmpty = ( displayName == null || displayName.trim().length() == 0 );

        for ( Iterator iter = annotations.iterator(); iter.hasNext(); ) {
            Annotation annotation = (Annotation)iter.next();
            // Only top-level annotations count: replies, reviewed, deleted and child annotations
            // are skipped.
            if ( annotation.isReply() == false && annotation.hasReviewState() == false && annotation.isDeleted() == false
              && annotation.hasParent() == false )
            {
                if ( displayNameIsEmpty == true ) {
                    if ( annotation.hasAnyStatus() == false )
                        return false;
                } else {
                    String status = annotation.getStatusOf( displayName );
                    // A status of "None" counts the same as no status.
                    if ( status == null || status.equals( "None" ) )
                        return false;
                }
            }
        }
        return true;
    }

}
