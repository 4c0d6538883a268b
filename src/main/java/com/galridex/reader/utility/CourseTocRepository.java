package com.galridex.reader.utility;

import com.galridex.reader.entities.CourseTocParent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the loaded table of contents of each course for the screens that show it: the course
 * screen sets it, the TOC fragment reads it. getParents is null until it is set.
 */
public class CourseTocRepository {

    private static final Map<String, CourseTocRepository> repositories = new HashMap<>();

    private List<CourseTocParent> parents;

    public static synchronized CourseTocRepository forCourse(String courseId) {
        CourseTocRepository repository = repositories.get(courseId);
        if (repository == null) {
            repository = new CourseTocRepository();
            repositories.put(courseId, repository);
        }
        return repository;
    }

    public List<CourseTocParent> getParents() {
        return parents;
    }

    public void setParents(List<CourseTocParent> parents) {
        this.parents = parents;
    }
}
