/*
 * Combines one or two child XmlRecord filters under NOT, AND, OR or a pass-through operator, built
 * either from arguments or by parsing tag markup. matches first applies two flags that can reject
 * annotations that have a review state or are replies, then evaluates the children according to
 * the operator. getValue renders a readable expression, and getDetail writes the same markup that
 * the parsing constructor reads back, so the two must keep the same tags and operand order.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;

import java.io.IOException;

public final class CompositeFilter extends XmlRecord
{
    static final String OP_TAG = "op";  //$NON-NLS-1$
    
    static final String FILE_TAG = "f";  //$NON-NLS-1$
    
    static final String STATES_TAG = "st";  //$NON-NLS-1$
    
    static final String REPLIES_TAG = "rp";  //$NON-NLS-1$
    
    public static final int OP_NONE = -1;
    
    public static final int OP_NOT = 0;
    
    public static final int OP_AND = 1;
    
    public static final int OP_OR = 2;
    
    /**
     * left is the sole operand for NOT and pass-through; right is only read by AND and OR.
     */
    private XmlRecord left;
    private XmlRecord right;
    
    /**
     * Any value other than OP_NOT, OP_AND or OP_OR falls to the pass-through branch in both
     * matches and getValue.
     */
    private int op;
    
    /**
     * These flags are exposed through isValid and isEmpty, which matches uses to decide whether
     * review-state annotations and replies may match at all.
     */
    private boolean includeReviewStates;
    private boolean includeReplies;
    
    public CompositeFilter(final XmlRecord left, final XmlRecord right, final int op,
            final boolean includeReviewStates, final boolean includeReplies)
        {
        this.op = op;
        this.left = left;
        this.right = right;
        this.includeReviewStates = includeReviewStates;
        this.includeReplies = includeReplies;
        }

    public CompositeFilter(final MarkupReader reader) throws IOException
        {
        // Starting op at OP_NONE means markup without an op tag yields a pass-through filter on
        // the first operand.
        op = -1;
        right = null;
        left = null;
        
        while (true)
            {
            switch (reader.type)
                {
                // The loop stops when reader.type is 1, or on a closing tag of type 3; every other
                // type is skipped by the next() at the bottom of the loop.
                case 1:
                    {
                    return;
                    }
                    
                case 3:
                    {
                    if (reader.closingTag)
                        {
                        return;
                        }
    
                    String name = reader.name;
                    reader.next();
                    
                    if (name.equals(OP_TAG))
                        {
                        this.op = (int)reader.readLong();
                        }
                    else if (name.equals(STATES_TAG))
                        {
                        // Only the number 1 sets a flag; 0 or any other value leaves it false,
                        // matching the 1/0 that getDetail writes.
                        this.includeReviewStates = reader.readLong() == 1;
                        }
                    else if (name.equals(REPLIES_TAG))
                        {
                        this.includeReplies = reader.readLong() == 1;
                        }
                    else if (name.equals(FILE_TAG))
                        {
                        XmlRecord cond = XmlRecord.readRecord(reader);
                        // The first f tag fills left and each later one fills right, so with three
                        // f tags right holds the third.
                        if (left == null)
	                        {
                        	left = cond;
	                        }
                        else
	                        {
                        	right = cond;
	                        }
                        }
                    
                    // Unknown tags are consumed here too, so they are ignored rather than breaking
                    // the parse.
                    reader.skipToEndTag(name);
                    break;
                    }
                    
                default:
                    break;
                }
            reader.next();
            }
        }
    
    @Override
    public final boolean matches(final Annotation ann)
        {
        // The flag checks run before the operator, so a reply is rejected when includeReplies is
        // false even if its children would match.
        if (ann.hasReviewState())
            {
            if (!isValid())
                {
                return false;
                }
            }
        
        if (ann.isReply())
            {
            if (!isEmpty())
                {
                return false;
                }
            }
        
        switch (op)
            {
            case OP_NOT:
                {
                return !left.matches(ann); 
                }

            case OP_AND:
                {
                return left.matches(ann) && right.matches(ann); 
                }
       
            case OP_OR:
                {
                return left.matches(ann) || right.matches(ann); 
                }
                   
            // An unknown op, such as 7, behaves like OP_NONE and tests only left.
            default:
            case OP_NONE:  // pass through
                {
                return left.matches(ann); 
                }
            }
        }

    /**
     * Parenthesizes a nested composite only when its operator differs from this one. For example,
     * (a OR b) combined with c under AND renders as "(a OR b) AND c", while a AND b nested in an
     * AND renders as "a AND b AND c".
     */
    private String describeOperand(final XmlRecord record)
        {
        if ((record instanceof CompositeFilter) &&
        		(((CompositeFilter)record).op != this.op))
            {
            return "(" + record.toString() + ")";
            }
        else
            {
            return record.toString();
            }
        }
    
    @Override
    public final String getValue()
        {
        switch (op)
            {
            case OP_NOT:
                {
                return "NOT " + describeOperand(left); 
                }
              	
            case OP_AND:
                {
                return describeOperand(left) + " AND " + describeOperand(right);  //$NON-NLS-1$
                }

            case OP_OR:
                {
                return describeOperand(left) + " OR " + describeOperand(right);  //$NON-NLS-1$
                }
    
            default:
            // Pass-through renders left directly, with no parentheses.
            case OP_NONE:
                {
                return left.toString(); 
                }
            }
        }
    
    @Override
    public final String toString()
        {
        return getValue();
        }
    
    @Override
    public final boolean isValid()
        {
        return includeReviewStates;
        }

    @Override
    public final boolean isEmpty()
        {
        return includeReplies;
        }

    @Override
    public final AnnFilterType getType()
        {
        return AnnFilterType.COMPOSITE;
        }

    @Override
    public final String getDetail()
        {
        StringBuffer s = new StringBuffer();
        
        s.append("<"+OP_TAG+">").append(op).append("</"+OP_TAG+">");
        s.append("<"+STATES_TAG+">").append(includeReviewStates ? 1 : 0).append("</"+STATES_TAG+">");
        s.append("<"+REPLIES_TAG+">").append(includeReplies ? 1 : 0).append("</"+REPLIES_TAG+">");
        // Writing left before right keeps the order the parser relies on, where the first f tag
        // becomes left. right is omitted when null, which is the NOT or pass-through case.
        s.append("<"+FILE_TAG+">").append(left.toXml()).append("</"+FILE_TAG+">");
        if (right != null)
	        {
            s.append("<"+FILE_TAG+">");
        	s.append(right.toXml());
        	s.append("</"+FILE_TAG+">");
	        }
        
        return s.toString();
        }
    
    public final int getOp()
	    {
	    return op;
	    }
    
    public final XmlRecord getLeft()
	    {
	    return left;
	    }
    
    public final XmlRecord getRight()
	    {
	    return right;
	    }
    }
