package com.valtevo.trax.message;

/**

Superinterface for messages written through the MessageStream mechanism.

*/

public interface Message extends com.valtevo.trax.protocol.Message {


}
