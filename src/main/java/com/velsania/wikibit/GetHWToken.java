/*
 * Callback that receives a token string through huaiWeiToken.
 */
package com.velsania.wikibit;

public interface GetHWToken {
    void huaiWeiToken(String token);
}
