package com.evvitro.games.lib.glutil;

import com.evvitro.games.lib.interop.CGRect;

/**
 * One entry of GLUtil's scissor stack (a singly linked list, top first); pooled in P.SE.
 */
public class ScissorElement
{
	public CGRect rect = new CGRect();
	/**
	 * Points toward the bottom of the stack, since the list is kept top first.
	 */
	public ScissorElement next;
}
