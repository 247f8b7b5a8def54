package com.quabelia.multinet;

/**
 * Stand-in (see MNDirect): the parameters of a game the server starts.
 */
public class MNGameParams {
}
