package com.valtevo.trax.job;

import com.valtevo.trax.protocol.Message;

/** a trigger that acts like a zone around a point.
 * */
public interface
ZoneTrigger extends Message
{
}
