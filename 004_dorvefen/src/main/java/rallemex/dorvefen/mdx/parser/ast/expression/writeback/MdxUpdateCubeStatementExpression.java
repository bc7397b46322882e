/*
 * Holds a write-back statement that targets a cube identifier with a list of tuple-value entries.
 * Each entry is carried by the nested TV class, together with a token kind and an optional weight
 * expression. The statement's span comes from the two bounding tokens passed in, not from its
 * parts.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.writeback;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxUpdateCubeStatementExpression extends MdxStatementExpression {
    
    private final CdMdxToken firstToken;
    private final CdMdxToken lastToken;
    private final MdxIdentifierExpression cubeName;
    private final List<TV> tupleValues;
    
    public MdxUpdateCubeStatementExpression(CdMdxToken firstToken, CdMdxToken lastToken, MdxIdentifierExpression cubeName, List<TV> tupleValues ) {
        this.firstToken = firstToken;
        this.lastToken = lastToken;
        this.cubeName = cubeName;
        // The list is stored as given, and getTupleValues returns this same instance.
        this.tupleValues = tupleValues;
    }
    
    public MdxIdentifierExpression getCubeName() {
        return this.cubeName;
    }
    
    public List<TV> getTupleValues() {
        return this.tupleValues;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Neither cubeName nor the tuple-value entries are reported as children, so a walk over
        // getChildren does not reach them; read them through the getters instead.
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return this.firstToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return this.lastToken;
    }
    
    /**
     * Tuple and Value object pair
     *
     */
    public static class TV {
        
        private final MdxExpression tuple;
        private final MdxExpression value;
        /**
         * Records the token kind that was passed in for this entry; getTokenkind returns it
         * unchanged.
         */
        private final CdMdxTokenKind tokenkind;
        /**
         * May be null when no weight is given; the constructor accepts null here even though its
         * parameter carries no annotation.
         */
        @Nullable
        private final MdxExpression weight;
        
        public TV(MdxExpression tuple, MdxExpression value, CdMdxTokenKind tokenkind, MdxExpression weight) {
            this.tuple = tuple;
            this.value = value;
            this.tokenkind = tokenkind;
            this.weight = weight;
        }
        
        public MdxExpression getTuple() {
            return this.tuple;
        }
        
        public MdxExpression getValue() {
            return this.value;
        }
        
        public CdMdxTokenKind getTokenkind() {
            return this.tokenkind;
        }
        
        @Nullable
        public MdxExpression getWeight() {
            return this.weight;
        }
    }
}
