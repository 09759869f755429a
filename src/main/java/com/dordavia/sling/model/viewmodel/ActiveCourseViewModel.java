/*
 * Wraps the list of started courses, keeping and returning the list it was given as the same
 * instance, not a copy.
 */
package com.dordavia.sling.model.viewmodel;

import java.util.ArrayList;

public class ActiveCourseViewModel {
    private final ArrayList<CourseViewModel> courses;

    public ActiveCourseViewModel(ArrayList<CourseViewModel> courses) {
        this.courses = courses;
    }

    public ArrayList<CourseViewModel> getCourses() {
        return courses;
    }
}
