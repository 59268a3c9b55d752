/*
 * Holds a token string, and equality, hash code and string form depend only on that string. Two
 * Tokens with equal strings, or both null, match as map or set keys.
 */
package token;

import com.google.android.gms.common.internal.Objects;

public class Token{
    private String token;

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Token)) {
            return false;
        } else {
            Token other = (Token) o;
            return Objects.equal(this.token, other.token);

        }
    }


    @Override public int hashCode() {
        return Objects.hashCode(this.token);
    }


    @Override public String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }


    public Token(String token) {
        this.token = token;
    }
}
