/*
 * Holds the ids of the tutor's groups as a list of integers.
 */
package com.dordavia.sling.model;

import java.util.ArrayList;

/**
 * The groups a tutor serves.
 */
public class DeviceTutorGroupResponse {

    private ArrayList<Integer> groups;
}
