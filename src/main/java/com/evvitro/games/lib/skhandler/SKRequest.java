/*
 * Empty type that appears only as a parameter of SKHandler.request.
 */
package com.evvitro.games.lib.skhandler;

public class SKRequest
{

}
