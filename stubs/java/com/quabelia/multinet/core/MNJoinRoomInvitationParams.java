package com.quabelia.multinet.core;

/**
 * Stand-in (see MNDirect): an invitation to another user's room.
 */
public class MNJoinRoomInvitationParams {
}
