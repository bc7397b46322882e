/*
 * Combines bitmaps from left to right with or, and and andNot into an OlapBitmapTor tree, and
 * evaluates it with solve. A lone operand stays in first with no tree; the second operand creates
 * an OR or AND node that holds first. Each change of operator wraps the current tree as the first
 * child of a new node, so there is no precedence. For example, or(A), or(B), and(C) yields And[
 * Or[ A, B ], C ].
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

// Utility methods!
public class OlapBitmapTorSimpleBuilder {

    private OlapBitmap first;
    private OlapBitmapTor builder = null;

    public OlapBitmapTorSimpleBuilder() {
    }

    public OlapBitmapTorSimpleBuilder( OlapBitmap first ) {
        this.first = first;
    }

    /**
     * Starts from a NOT tree with no first bitmap; the first and or or with a bitmap wraps that
     * tree in a new node, because it is neither an AND nor an OR node.
     */
    public OlapBitmapTorSimpleBuilder( OlapBitmapTorNot tor ) {
        this.builder = tor;
    }

    public void or( OlapBitmapTorSimpleBuilder simpleBuilder ) {
        // When the other builder holds a tree, this builder must hold an OR tree or no tree yet.
        // An AND tree throws here instead of being wrapped as in or( OlapBitmap ).
        if ( simpleBuilder.builder == null ) {
            or( simpleBuilder.first );
        } else {
            if ( builder == null ) {
                builder = new OlapBitmapTorOr();
                if ( first != null ) {
                    builder.add( first );
                }
            }
            if ( !( builder instanceof OlapBitmapTorOr ) ) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            builder.add( simpleBuilder.builder );
        }
    }

    public void and( OlapBitmapTorSimpleBuilder simpleBuilder ) {
        if ( simpleBuilder.builder == null ) {
            and( simpleBuilder.first );
        } else {
            if ( builder == null ) {
                builder = new OlapBitmapTorAnd();
                if ( first != null ) {
                    builder.add( first );
                }
            }
            if ( !( builder instanceof OlapBitmapTorAnd ) ) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            builder.add( simpleBuilder.builder );
        }
    }

    public void and( OlapBitmap bitmap ) {
        if ( first == null && builder == null ) {
            this.first = bitmap;
            return;
        }
        if ( builder == null ) {
            // An empty first operand keeps the AND empty, so no tree is needed.
            if ( first.isEmpty() ) {
                return;
            }
            builder = new OlapBitmapTorAnd();
            builder.add( first );
        }
        if ( builder instanceof OlapBitmapTorAnd ) {
            builder.add( bitmap );
            return;
        }
        final OlapBitmapTorAnd nbuilder = new OlapBitmapTorAnd();
        nbuilder.add( builder );
        nbuilder.add( bitmap );
        this.builder = nbuilder;
    }

    public void or( @Nullable OlapBitmap bitmap ) {
        // The very first operand is stored even when it is null or empty. After that, null and
        // empty bitmaps are ignored because they add nothing to a union.
        if ( first == null && builder == null ) {
            this.first = bitmap;
            return;
        }
        if ( ( bitmap == null ) || ( bitmap.isEmpty() ) ) {
            return;
        }
        if ( builder == null ) {
            builder = new OlapBitmapTorOr();
            builder.add( first );
        }
        if ( builder instanceof OlapBitmapTorOr ) {
            builder.add( bitmap );
        } else {
            final OlapBitmapTorOr nbuilder = new OlapBitmapTorOr();
            nbuilder.add( builder );
            nbuilder.add( bitmap );
            builder = nbuilder;
        }
    }

    public void andNot( OlapBitmap bitmap ) {
        if ( bitmap.isEmpty() ) {
            return;
        }
        // With no tree yet, first is wrapped in a one-item OR node, which then becomes the left
        // child of the AND. For example, first = A with andNot( B ) gives And[ Or[ A ], Not[ B ]
        // ].
        if ( builder == null ) {
            builder = new OlapBitmapTorOr();
            builder.add( first );
        }
        if ( builder instanceof OlapBitmapTorAnd ) {
            builder.add( new OlapBitmapTorNot( bitmap ) );
        } else {
            final OlapBitmapTorAnd nbuilder = new OlapBitmapTorAnd();
            nbuilder.add( builder );
            nbuilder.add( new OlapBitmapTorNot( bitmap ) );
            builder = nbuilder;
        }
    }

    @Nullable
    public OlapBitmap solve( int lastBit ) {
        OlapBitmap bitmap;
        if ( builder == null ) {
            bitmap = first;
        } else {
            bitmap = builder.solve( lastBit );
        }
        return bitmap;
    }

    public boolean isNotEmpty() {
        // A non-null first counts even when that bitmap is empty, while a tree counts only when it
        // is not empty.
        return ( first != null ) || ( builder != null && !builder.isEmpty() );
    }

}
