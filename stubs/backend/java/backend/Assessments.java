package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * The backend stand-in's paths for my assessments, chapters, goals, tests, the test player's answers, grading, reports and leaderboards, question bookmarks.
 * <p>
 * Data (stubs/backend/data/assessments.json): assessmentTests (each test as the player reads it, with its answer
 * key; a course test names its course; a test the store sells is for the users who added it to their library or
 * bought it), assessmentCourses (the courses those tests sit in and who is enrolled; a test of a course of
 * courses.json is for the learners enrolled there), assessmentAttempts (submitted attempts: the answers as the app
 * saved them, graded whenever they are read), assessmentProgress (the answers of attempts in progress),
 * questionBookmarks, assessmentErrorReports and assessmentTimeSpent.
 * <p>
 * Grading: each question is worth its mark (default 3) and loses its penalty (default 1) when wrong; a skipped one
 * scores 0. Option questions are right when the chosen set is the key's set. A multiple-choice answer made only of
 * right options that misses some earns partialMark for each; a match answer with no wrong pair earns partialMark for
 * each right pair. Numerical answers compare as numbers, within answerRange when given. A bonus question earns its
 * mark for any answer. Subjective answers wait for a teacher: an attempt holding one stays out of the reports.
 * An attempt of a live test made in its window is the user's live attempt (liveReport, ranked on the leaderboard);
 * every other attempt is practice (practiceReport, ranked by each user's latest one).
 */
final class Assessments {

    private Assessments() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "assessments/users/recent", request -> recent(backend, request));
        backend.route("GET", "users/assessments/upcoming", request -> upcoming(backend, request));
        backend.route("GET", "v1/users/assessments/subjects", request -> subjects(backend, request));
        backend.route("GET", "v1/users/assessments/chapters", request -> chapters(backend, request));
        backend.route("GET", "v1/users/assessments", request -> chapterTests(backend, request));
        backend.route("GET", "assessments/{id}/questions", request -> questions(backend, request));
        backend.route("GET", "assessments/{id}/images/{name}", request -> picture(backend, request));
        backend.route("GET", "assessments/{id}/questions/attempted", request -> savedAnswers(backend, request));
        backend.route("POST", "assessments/{id}/questions/attempted/update", request -> saveAnswers(backend, request));
        backend.route("POST", "v1/assessments/{id}/submit", request -> submit(backend, request));
        backend.route("GET", "v1/assessments/{id}/users", request -> report(backend, request));
        backend.route("GET", "assessments/{id}/org/reports", request -> leaderboard(backend, request));
        backend.route("GET", "assessments/{id}/meta", request -> meta(backend, request));
        backend.route("GET", "assessments/{id}/info", request -> info(backend, request));
        backend.route("POST", "assessments/{id}/errorReport", request -> errorReport(backend, request));
        backend.route("POST", "bookmark/assessment/question/add", request -> addBookmark(backend, request));
        backend.route("GET", "bookmark/assessment/question/get", request -> bookmarkedQuestion(backend, request));
        backend.route("GET", "bookmark/get", request -> bookmarks(backend, request));
        backend.route("POST", "bookmark/delete", request -> deleteBookmark(backend, request));
        backend.route("POST", "courses/{courseId}/assessments/{id}/questions/{questionId}/file/delete",
                request -> deleteFile(backend, request));
        backend.route("POST", "courses/{courseId}/assessments/{id}/questions/{questionId}/mobile/upload",
                request -> uploadFile(backend, request));
        backend.route("POST", "courses/{courseId}/time/update", request -> timeSpent(backend, request));
    }

    // My assessments

    /** The user's latest graded attempt of each test, newest first, paged by skip and limit. */
    private static Backend.Reply recent(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> latest = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JSONObject attempt : newestFirst(attempts(backend, user.getString("_id"), null))) {
            JSONObject test = test(backend, attempt.getString("assessmentId"));
            if (test != null && test.optBoolean("standalone") && !seen.contains(test.getString("_id"))) {
                JSONObject grade = grade(test, attempt);
                if (!grade.getBoolean("pending")) {
                    seen.add(test.getString("_id"));
                    latest.add(new JSONObject()
                            .put("_id", attempt.getString("_id"))
                            .put("assessmentId", test.getString("_id"))
                            .put("assessmentTitle", title(test))
                            .put("assessmentType", resource(test).optString("galridex:type"))
                            .put("totalQuestions", grade.getInt("totalQuestions"))
                            .put("assessmentTotalMarks", grade.getInt("assessmentTotalMarks"))
                            .put("marksObtained", grade.getDouble("marksObtained")));
                }
            }
        }
        return Backend.json(new JSONObject().put("data", page(latest, request)));
    }

    /** Live tests whose window has not closed and that the user has not taken, soonest first. */
    private static Backend.Reply upcoming(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> tests = new ArrayList<>();
        for (JSONObject test : standaloneTests(backend, user)) {
            JSONObject resource = resource(test);
            if (resource.has("galridex:startTime") && System.currentTimeMillis() < endTime(resource)
                    && attempts(backend, user.getString("_id"), test.getString("_id")).isEmpty()) {
                tests.add(test);
            }
        }
        Collections.sort(tests, (a, b) -> Long.compare(resource(a).optLong("galridex:startTime"),
                resource(b).optLong("galridex:startTime")));
        JSONArray page = page(tests, request);
        JSONArray data = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject resource = resource(page.getJSONObject(i));
            data.put(new JSONObject().put("_id", page.getJSONObject(i).getString("_id")).put("galridex:resource", new JSONObject()
                    .put("galridex:title", resource.getString("galridex:title"))
                    .put("galridex:subject-category", resource.getString("galridex:subject-category"))
                    .put("galridex:totaltime", resource.getString("galridex:totaltime"))
                    .put("galridex:startTime", resource.getLong("galridex:startTime"))));
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    /**
     * One entry a subject of the organisation's tests: how many tests, their chapters (one list a test, each
     * chapter named once), how many goals (objectives) and how many of them the user has answered questions of.
     */
    private static Backend.Reply subjects(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        Map<String, List<JSONObject>> bySubject = new LinkedHashMap<>();
        for (JSONObject test : standaloneTests(backend, user)) {
            String subject = resource(test).getString("galridex:subject-category");
            if (!bySubject.containsKey(subject)) {
                bySubject.put(subject, new ArrayList<JSONObject>());
            }
            bySubject.get(subject).add(test);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> subject : bySubject.entrySet()) {
            Set<String> chapterNames = new HashSet<>();
            Set<String> goals = new HashSet<>();
            Set<String> answeredGoals = new HashSet<>();
            JSONArray chapterLists = new JSONArray();
            for (JSONObject test : subject.getValue()) {
                JSONArray names = new JSONArray();
                for (Map.Entry<String, List<String>> chapter : chapters(test).entrySet()) {
                    goals.addAll(chapter.getValue());
                    if (chapterNames.add(chapter.getKey())) {
                        names.put(chapter.getKey());
                    }
                }
                chapterLists.put(names);
                JSONObject last = latestGraded(backend, user.getString("_id"), test);
                if (last != null) {
                    JSONObject goalStats = last.getJSONObject("goals");
                    for (String goal : keys(goalStats)) {
                        JSONObject stats = goalStats.getJSONObject(goal);
                        if (stats.getInt("correctQuestions") + stats.getInt("incorrectQuestions") > 0) {
                            answeredGoals.add(goal);
                        }
                    }
                }
            }
            data.put(new JSONObject()
                    .put("_id", new JSONObject().put("subject", subject.getKey()))
                    .put("assessment-count", subject.getValue().size())
                    .put("total-goals", goals.size())
                    .put("goals-completed", answeredGoals.size())
                    .put("chapter-names", chapterLists));
        }
        return Backend.json(data);
    }

    /**
     * The chapters of a subject's tests, each with its goals and the user's figures in them, summed over the user's
     * latest graded attempt of each test (all zero while none of its tests has been taken).
     */
    private static Backend.Reply chapters(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String[] fields = {"totalQuestions", "correctQuestions", "incorrectQuestions", "skipped", "totalMarks",
                "marksObtained"};
        Map<String, Map<String, JSONObject>> chapters = new LinkedHashMap<>();
        for (JSONObject test : standaloneTests(backend, user)) {
            if (!resource(test).getString("galridex:subject-category").equals(request.param("subject"))) {
                continue;
            }
            JSONObject last = latestGraded(backend, user.getString("_id"), test);
            for (Map.Entry<String, List<String>> chapter : chapters(test).entrySet()) {
                if (!chapters.containsKey(chapter.getKey())) {
                    chapters.put(chapter.getKey(), new LinkedHashMap<String, JSONObject>());
                }
                Map<String, JSONObject> goals = chapters.get(chapter.getKey());
                for (String goal : chapter.getValue()) {
                    if (!goals.containsKey(goal)) {
                        JSONObject sum = new JSONObject().put("goalName", goal);
                        for (String field : fields) {
                            sum.put(field, 0);
                        }
                        goals.put(goal, sum);
                    }
                    JSONObject stats = last == null ? null : last.getJSONObject("goals").optJSONObject(goal);
                    if (stats != null) {
                        for (String field : fields) {
                            goals.get(goal).put(field, goals.get(goal).getDouble(field) + stats.getDouble(field));
                        }
                    }
                }
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Map<String, JSONObject>> chapter : chapters.entrySet()) {
            data.put(new JSONObject().put("chapter-name", chapter.getKey())
                    .put("goals", new JSONArray(chapter.getValue().values())));
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    /** The tests of one chapter of a subject, each saying whether the user has taken it. */
    private static Backend.Reply chapterTests(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONArray data = new JSONArray();
        for (JSONObject test : standaloneTests(backend, user)) {
            JSONObject resource = resource(test);
            if (resource.getString("galridex:subject-category").equals(request.param("subject"))
                    && chapters(test).containsKey(request.param("chapter"))) {
                JSONObject summary = new JSONObject();
                for (String key : new String[]{"galridex:title", "galridex:type", "galridex:totalQuestions",
                        "galridex:totaltime", "galridex:subject-category"}) {
                    summary.put(key, resource.get(key));
                }
                data.put(new JSONObject().put("_id", test.getString("_id")).put("galridex:resource", summary)
                        .put("isAttempted", !attempts(backend, user.getString("_id"), test.getString("_id")).isEmpty()));
            }
        }
        return Backend.json(new JSONObject().put("data", data));
    }

    // The test player

    /** A picture that a question of the test shows (its HTML names it under images/), as a PNG. */
    private static Backend.Reply picture(Backend backend, Backend.Request request) throws JSONException {
        JSONObject test = Backend.find(backend.data().getJSONArray("assessmentTests"), "_id", request.path(0));
        // The questions' JSON text, with its escaped slashes put back.
        if (test == null || !resource(test).getJSONObject("galridex:questions").toString().replace("\\/", "/")
                .contains("images/" + request.path(1))) {
            return Backend.status(404, "No such picture in this test");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            // Every picture a question names is answered with the same blank black 160 by 90 PNG,
            // whatever the picture holds.
            ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Backend.bytes("image/png", png.toByteArray());
    }

    /**
     * The test with its questions and answer key, for a user who may take it: a course test for the course's
     * learners (a preview test for anyone), a live test only from its start. "attempted" tells whether the user has
     * submitted it before.
     */
    private static Backend.Reply questions(Backend backend, Backend.Request request) throws JSONException {
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null && !test.optBoolean("preview")) {
            return backend.sessionError(request);
        }
        if (user != null) {
            Backend.Reply refused = refuse(backend, user, test);
            if (refused != null) {
                return refused;
            }
        }
        JSONObject resource = resource(test);
        if (resource.has("galridex:startTime") && System.currentTimeMillis() < resource.getLong("galridex:startTime")) {
            return Backend.status(403, title(test) + " has not started yet");
        }
        return Backend.json(testJson(backend, user, test));
    }

    /** The answers saved for the attempt in progress ({} when there is none). */
    private static Backend.Reply savedAnswers(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        JSONObject progress = progress(backend, user.getString("_id"), test.getString("_id"));
        if (progress == null) {
            return Backend.json(new JSONObject());
        }
        return Backend.json(new JSONObject().put("answers", progress.getJSONObject("answers"))
                .put("userData", progress.optJSONObject("userData") == null ? new JSONObject() : progress.getJSONObject("userData"))
                .put("totalTime", progress.getLong("totalTime")));
    }

    /** Keeps the answers and the time taken so far (ms) of the attempt in progress. */
    private static Backend.Reply saveAnswers(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        Backend.Reply refused = refuse(backend, user, test);
        if (refused != null) {
            return refused;
        }
        JSONObject answers;
        long totalTime;
        try {
            answers = new JSONObject(request.param("answers"));
            totalTime = Long.parseLong(request.param("totalTime"));
        } catch (JSONException | NumberFormatException e) {
            return Backend.status(400, "answers must be a JSON object and totalTime a number of milliseconds");
        }
        JSONObject progress = progress(backend, user.getString("_id"), test.getString("_id"));
        if (progress == null) {
            progress = new JSONObject().put("userId", user.getString("_id")).put("assessmentId", test.getString("_id"))
                    .put("courseId", test.optString("courseId")).put("userData", new JSONObject());
            backend.data().getJSONArray("assessmentProgress").put(progress);
        }
        progress.put("answers", answers).put("totalTime", totalTime).put("updatedDate", System.currentTimeMillis());
        return Backend.json(new JSONObject().put("response", true).put("message", "Answers saved"));
    }

    /** Ends the attempt in progress: its saved answers become a submitted attempt, graded from the key. */
    private static Backend.Reply submit(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        Backend.Reply refused = refuse(backend, user, test);
        if (refused != null) {
            return refused;
        }
        String userId = user.getString("_id");
        JSONObject progress = progress(backend, userId, test.getString("_id"));
        if (progress == null) {
            return Backend.status(400, "No answers have been saved for " + title(test));
        }
        JSONObject resource = resource(test);
        boolean live = isLive(test) && System.currentTimeMillis() < endTime(resource);
        for (JSONObject earlier : attempts(backend, userId, test.getString("_id"))) {
            live = live && !"liveReport".equals(earlier.optString("reportType"));
        }
        JSONArray all = backend.data().getJSONArray("assessmentAttempts");
        JSONObject attempt = new JSONObject().put("_id", "att-" + (all.length() + 1) + "-" + userId)
                .put("userId", userId).put("assessmentId", test.getString("_id")).put("courseId", test.optString("courseId"))
                .put("reportType", live ? "liveReport" : "practiceReport")
                .put("answers", progress.getJSONObject("answers")).put("totalTime", progress.getLong("totalTime"))
                .put("createdDate", System.currentTimeMillis());
        all.put(attempt);
        remove(backend.data().getJSONArray("assessmentProgress"), progress);
        JSONObject grade = grade(test, attempt);
        return Backend.json(new JSONObject().put("response", true).put("attemptId", attempt.getString("_id"))
                .put("message", grade.getBoolean("pending") ? "Submitted for evaluation" : "Submitted"));
    }

    /**
     * The user's report of a test: one entry a kind of attempt (liveReport, practiceReport) with every attempt
     * (newest first), its goals (where the test names chapters and their goals) and its graded questions, and the
     * user's rank and percentile among the learners;
     * and the test's report settings. Without a graded attempt neither entry is there.
     */
    private static Backend.Reply report(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        Backend.Reply refused = refuse(backend, user, test);
        if (refused != null) {
            return refused;
        }
        JSONObject reply = new JSONObject();
        for (String kind : new String[]{"liveReport", "practiceReport"}) {
            JSONArray assessmentLevel = new JSONArray();
            JSONArray goalLevel = new JSONArray();
            JSONArray questionLevel = new JSONArray();
            for (JSONObject attempt : newestFirst(attempts(backend, user.getString("_id"), test.getString("_id")))) {
                JSONObject grade = grade(test, attempt);
                if (!kind.equals(attempt.optString("reportType")) || grade.getBoolean("pending")) {
                    continue;
                }
                JSONObject summary = new JSONObject().put("createdDate", new JSONObject().put("time", attempt.getLong("createdDate")))
                        .put("totalTime", attempt.getLong("totalTime"));
                for (String key : new String[]{"marksObtained", "assessmentTotalMarks", "correctQuestions",
                        "incorrectQuestions", "skippedQuestions", "totalQuestions"}) {
                    summary.put(key, grade.get(key));
                }
                assessmentLevel.put(summary);
                JSONObject goals = grade.getJSONObject("goals");
                for (String goal : keys(goals)) {
                    goalLevel.put(new JSONObject(goals.getJSONObject(goal).toString())
                            .put("questionLevelId", attempt.getString("_id")).put("goalName", goal));
                }
                JSONObject questions = new JSONObject().put("_id", attempt.getString("_id"));
                for (String key : new String[]{"correct", "incorrect", "skipped", "userSelectedOptions"}) {
                    questions.put(key, grade.get(key));
                }
                questionLevel.put(questions);
            }
            if (assessmentLevel.length() == 0) {
                continue;
            }
            List<JSONObject> ranking = ranking(backend, test, kind);
            JSONObject entry = new JSONObject().put("userAssessmentLevelReport", assessmentLevel)
                    .putOpt("userGoalLevelReport", resource(test).has("galridex:chapters") ? goalLevel : null)
                    .put("userQuestionLevelReport", questionLevel)
                    .put("totalStudents", ranking.size());
            for (JSONObject row : ranking) {
                if (row.getString("userId").equals(user.getString("_id"))) {
                    int below = 0;
                    for (JSONObject other : ranking) {
                        below += other.getDouble("marksObtained") < row.getDouble("marksObtained") ? 1 : 0;
                    }
                    entry.put("rank", row.getInt("rank"))
                            .put("percentile", Math.round(below * 10000.0 / ranking.size()) / 100.0);
                }
            }
            if (kind.equals("liveReport")) {
                entry.put("orgAssessmentLevelReport", new JSONArray().put(new JSONObject().put("totalStudents", ranking.size())));
            }
            reply.put(kind, entry);
        }
        JSONObject settings = new JSONObject();
        for (String key : new String[]{"galridex:leaderboard", "galridex:showRank", "galridex:showCustomMessages",
                "galridex:customMessages", "galridex:showSolutionsToLearner", "galridex:passingPercentage"}) {
            if (resource(test).has(key)) {
                settings.put(key, resource(test).get(key));
            }
        }
        return Backend.json(reply.put("assessment", new JSONObject().put("_id", test.getString("_id"))
                .put("galridex:resource", settings)));
    }

    /** The learners ranked by their live attempt (a live test) or their latest attempt, paged by skip and limit. */
    private static Backend.Reply leaderboard(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        Backend.Reply refused = refuse(backend, user, test);
        if (refused != null) {
            return refused;
        }
        if (!resource(test).optBoolean("galridex:leaderboard", true)) {
            return Backend.status(403, "The leaderboard of " + title(test) + " is hidden");
        }
        List<JSONObject> ranking = ranking(backend, test, isLive(test) ? "liveReport" : "practiceReport");
        return Backend.json(new JSONObject().put("data", page(ranking, request)).put("total", ranking.size()));
    }

    private static Backend.Reply meta(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        JSONObject resource = resource(test);
        return Backend.json(new JSONObject().put("data", new JSONArray().put(new JSONObject()
                .put("_id", test.getString("_id")).put("galridex:resource", new JSONObject()
                        .put("galridex:title", resource.getString("galridex:title"))
                        .put("galridex:instruction", resource.optString("galridex:instruction"))
                        .put("galridex:showInstructions", resource.optBoolean("galridex:showInstructions", true))))));
    }

    /** Whether the test's results (and so its solutions) are out. */
    private static Backend.Reply info(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        return Backend.json(new JSONObject().put("_id", test.getString("_id")).put("galridex:resource", new JSONObject()
                .put("galridex:title", title(test))
                .put("galridex:showResult", resource(test).optBoolean("galridex:showResult", true))));
    }

    /** Records an error a learner reports in a question (by id, or by its number in the test). */
    private static Backend.Reply errorReport(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(0));
        if (test == null) {
            return Backend.status(404, "No test " + request.path(0));
        }
        if (request.param("description").trim().isEmpty()) {
            return Backend.status(400, "Describe the error");
        }
        if (request.param("qid").isEmpty() && request.param("qno").isEmpty()) {
            return Backend.status(400, "Name the question");
        }
        backend.data().getJSONArray("assessmentErrorReports").put(new JSONObject().put("userId", user.getString("_id"))
                .put("assessmentId", test.getString("_id")).put("title", request.param("title"))
                .put("qid", request.param("qid")).put("qno", request.param("qno"))
                .put("description", request.param("description")));
        return Backend.json(new JSONObject().put("response", true));
    }

    // Question bookmarks

    private static Backend.Reply addBookmark(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.param("assessmentId"));
        if (test == null) {
            return Backend.status(404, "No test " + request.param("assessmentId"));
        }
        String questionId = request.param("subQuestionId").isEmpty() ? request.param("questionId") : request.param("subQuestionId");
        JSONObject question = null;
        for (JSONObject candidate : flatQuestions(test)) {
            if (candidate.getString("questionId").equals(questionId)
                    && (request.param("subQuestionId").isEmpty() || request.param("questionId").equals(candidate.optString("groupId")))) {
                question = candidate;
            }
        }
        if (question == null) {
            return Backend.status(404, "No question " + questionId + " in " + title(test));
        }
        JSONArray all = backend.data().getJSONArray("questionBookmarks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject bookmark = all.getJSONObject(i);
            if (bookmark.getString("userId").equals(user.getString("_id"))
                    && bookmark.getString("assessmentId").equals(test.getString("_id"))
                    && bookmark.getString("itemId").equals(request.param("questionId"))
                    && bookmark.optString("subQuestionId").equals(request.param("subQuestionId"))) {
                return Backend.json(new JSONObject().put("response", false).put("message", "This question is already bookmarked"));
            }
        }
        Object text = question.opt("text");
        String id = "qb-" + (all.length() + 1) + "-" + user.getString("_id");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        all.put(new JSONObject().put("_id", id).put("userId", user.getString("_id"))
                .put("courseId", request.param("courseId")).put("assessmentId", test.getString("_id"))
                .put("itemId", request.param("questionId")).put("subQuestionId", request.param("subQuestionId"))
                .put("textSummary", text instanceof JSONObject ? ((JSONObject) text).getString("def") : String.valueOf(text))
                .put("quizeTitle", title(test))
                .put("createdDate", new JSONObject().put("$date", iso.format(new Date()))));
        return Backend.json(new JSONObject().put("response", true).put("message", "Question bookmarked").put("id", id));
    }

    /** The user's question bookmarks, newest first, of one test when the queries name it; paged. */
    private static Backend.Reply bookmarks(Backend backend, Backend.Request request) throws JSONException {
        if (!request.param("type").equals("question")) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        String assessmentId = "";
        if (!request.param("queries").isEmpty()) {
            try {
                assessmentId = new JSONObject(request.param("queries")).optString("assessmentId");
            } catch (JSONException e) {
                return Backend.status(400, "queries must be a JSON object");
            }
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject bookmark : userBookmarks(backend, user.getString("_id"))) {
            if (assessmentId.isEmpty() || bookmark.getString("assessmentId").equals(assessmentId)) {
                mine.add(bookmark);
            }
        }
        return Backend.json(new JSONObject().put("data", page(mine, request)));
    }

    /**
     * One bookmarked question: its test as the questions path gives it, with the bookmark's test, course, question
     * and sub-question, and the id of the user's next bookmark ("" after the last).
     */
    private static Backend.Reply bookmarkedQuestion(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        List<JSONObject> mine = userBookmarks(backend, user.getString("_id"));
        for (int i = 0; i < mine.size(); i++) {
            JSONObject bookmark = mine.get(i);
            if (bookmark.getString("_id").equals(request.param("id"))) {
                JSONObject test = test(backend, bookmark.getString("assessmentId"));
                if (test == null) {
                    return Backend.status(404, "The test of this bookmark is gone");
                }
                return Backend.json(testJson(backend, user, test)
                        .put("assessmentId", test.getString("_id")).put("courseId", bookmark.optString("courseId"))
                        .put("itemId", bookmark.getString("itemId")).put("subQuestionId", bookmark.optString("subQuestionId"))
                        .put("next", i + 1 < mine.size() ? mine.get(i + 1).getString("_id") : ""));
            }
        }
        return Backend.status(404, "No bookmark " + request.param("id"));
    }

    /** Removes a question bookmark of the user; another kind of bookmark is left to its own area. */
    private static Backend.Reply deleteBookmark(Backend backend, Backend.Request request) throws JSONException {
        JSONArray all = backend.data().getJSONArray("questionBookmarks");
        JSONObject bookmark = Backend.find(all, "_id", request.param("id"));
        if (bookmark == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        if (!bookmark.getString("userId").equals(user.getString("_id"))) {
            return Backend.status(403, "This bookmark belongs to another user");
        }
        remove(all, bookmark);
        return Backend.json(new JSONObject().put("response", true));
    }

    // Course tests

    /** A file sent with a written answer: kept with the attempt in progress under its question. */
    private static Backend.Reply uploadFile(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.path(1));
        if (test == null || !test.optString("courseId").equals(request.path(0))) {
            return Backend.status(404, "No test " + request.path(1) + " in this course");
        }
        Backend.Reply refused = refuse(backend, user, test);
        if (refused != null) {
            return refused;
        }
        byte[] file = request.files.get("fileToUpload");
        if (file == null) {
            return Backend.status(400, "No fileToUpload part");
        }
        JSONObject progress = progress(backend, user.getString("_id"), test.getString("_id"));
        if (progress == null) {
            progress = new JSONObject().put("userId", user.getString("_id")).put("assessmentId", test.getString("_id"))
                    .put("courseId", test.optString("courseId")).put("userData", new JSONObject())
                    .put("answers", new JSONObject()).put("totalTime", 0);
            backend.data().getJSONArray("assessmentProgress").put(progress);
        }
        JSONObject saved = new JSONObject().put("fileName", request.param("fileToUpload")).put("fileSize", file.length);
        progress.getJSONObject("userData").put(request.path(2), saved);
        return Backend.json(new JSONObject().put("response", true).put("file", saved));
    }

    /** Removes the file a learner uploaded as the answer of a subjective question. */
    private static Backend.Reply deleteFile(Backend backend, Backend.Request request) throws JSONException {
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject progress = progress(backend, user.getString("_id"), request.path(1));
        if (progress == null || !progress.getJSONObject("userData").has(request.path(2))) {
            return Backend.status(404, "No file uploaded for question " + request.path(2));
        }
        progress.getJSONObject("userData").remove(request.path(2));
        return Backend.json(new JSONObject().put("response", true));
    }

    /** Time a learner spends in a test of a course kept here (other courses' time is another area's). */
    private static Backend.Reply timeSpent(Backend backend, Backend.Request request) throws JSONException {
        if (Backend.find(backend.data().getJSONArray("assessmentCourses"), "_id", request.path(0)) == null) {
            return null;
        }
        JSONObject user = backend.signedInUser(request);
        if (user == null) {
            return backend.sessionError(request);
        }
        JSONObject test = test(backend, request.param("itemId"));
        if (test == null || !test.optString("courseId").equals(request.path(0))) {
            return Backend.status(404, "No test " + request.param("itemId") + " in this course");
        }
        Backend.Reply refused = refuse(backend, user, test);
        if (refused != null) {
            return refused;
        }
        long seconds;
        try {
            seconds = Long.parseLong(request.param("time"));
        } catch (NumberFormatException e) {
            return Backend.status(400, "time must be a number of seconds");
        }
        JSONArray all = backend.data().getJSONArray("assessmentTimeSpent");
        JSONObject entry = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject candidate = all.getJSONObject(i);
            if (candidate.getString("userId").equals(user.getString("_id"))
                    && candidate.getString("assessmentId").equals(test.getString("_id"))) {
                entry = candidate;
            }
        }
        if (entry == null) {
            entry = new JSONObject().put("userId", user.getString("_id")).put("assessmentId", test.getString("_id"))
                    .put("courseId", request.path(0)).put("seconds", 0L);
            all.put(entry);
        }
        entry.put("seconds", entry.getLong("seconds") + seconds);
        return Backend.json(new JSONObject().put("response", true));
    }

    // Grading

    /**
     * Grades an attempt's answers against the test's key: marks, counts, the questions right, wrong and skipped,
     * the answers as chosen, and per goal (objective) the same figures. "pending" when a subjective answer waits for
     * a teacher.
     */
    static JSONObject grade(JSONObject test, JSONObject attempt) throws JSONException {
        JSONObject answers = attempt.getJSONObject("answers");
        JSONObject keys = answerKeys(test);
        JSONArray correct = new JSONArray();
        JSONArray incorrect = new JSONArray();
        JSONArray skipped = new JSONArray();
        JSONArray selected = new JSONArray();
        JSONObject goals = new JSONObject();
        double marksObtained = 0;
        double totalMarks = 0;
        boolean pending = false;
        for (JSONObject question : flatQuestions(test)) {
            String id = question.getString("questionId");
            String type = question.optString("type", "objective");
            double mark = question.optDouble("mark", 3);
            double penalty = question.optDouble("penalty", 1);
            double partial = question.optDouble("partialMark", 0);
            JSONArray chosen = answers.optJSONArray(id) == null ? new JSONArray() : answers.getJSONArray(id);
            JSONArray key = keys.optJSONArray(id) == null ? new JSONArray() : keys.getJSONArray(id);
            selected.put(new JSONObject().put(id, chosen));
            totalMarks += mark;
            double score = 0;
            String outcome;
            if (chosen.length() == 0 || (type.equals("match") && matchPairs(question, chosen, key)[2] == chosen.length())) {
                outcome = "skipped";
            } else if (type.equals("subjective")) {
                outcome = "pending";
                pending = true;
            } else if (question.optBoolean("bonus")) {
                outcome = "correct";
                score = mark;
            } else if (type.equals("numerical")) {
                outcome = numberMatches(question, chosen.getString(0), key.optString(0)) ? "correct" : "incorrect";
                score = outcome.equals("correct") ? mark : -penalty;
            } else if (type.equals("match")) {
                int[] pairs = matchPairs(question, chosen, key);
                outcome = pairs[0] == key.length() ? "correct" : "incorrect";
                score = outcome.equals("correct") ? mark : pairs[1] == 0 && partial > 0 ? partial * pairs[0] : -penalty;
            } else {
                Set<String> chosenSet = strings(chosen);
                Set<String> keySet = strings(key);
                outcome = chosenSet.equals(keySet) ? "correct" : "incorrect";
                score = outcome.equals("correct") ? mark
                        : type.equals("multichoice") && partial > 0 && keySet.containsAll(chosenSet) ? partial * chosenSet.size() : -penalty;
            }
            marksObtained += score;
            String goal = question.optString("galridex:objective", "").trim();
            if (!goals.has(goal)) {
                goals.put(goal, new JSONObject().put("totalQuestions", 0).put("correctQuestions", 0)
                        .put("incorrectQuestions", 0).put("skipped", 0).put("totalMarks", 0.0).put("marksObtained", 0.0));
            }
            JSONObject stats = goals.getJSONObject(goal);
            stats.put("totalQuestions", stats.getInt("totalQuestions") + 1)
                    .put("totalMarks", stats.getDouble("totalMarks") + mark)
                    .put("marksObtained", stats.getDouble("marksObtained") + score);
            switch (outcome) {
                case "correct":
                    correct.put(id);
                    stats.put("correctQuestions", stats.getInt("correctQuestions") + 1);
                    break;
                case "incorrect":
                    incorrect.put(id);
                    stats.put("incorrectQuestions", stats.getInt("incorrectQuestions") + 1);
                    break;
                case "skipped":
                    skipped.put(id);
                    stats.put("skipped", stats.getInt("skipped") + 1);
                    break;
                default:
                    break;
            }
        }
        return new JSONObject().put("marksObtained", marksObtained).put("assessmentTotalMarks", (int) Math.round(totalMarks))
                .put("correctQuestions", correct.length()).put("incorrectQuestions", incorrect.length())
                .put("skippedQuestions", skipped.length()).put("totalQuestions", flatQuestions(test).size())
                .put("correct", correct).put("incorrect", incorrect).put("skipped", skipped)
                .put("userSelectedOptions", selected).put("goals", goals).put("pending", pending);
    }

    /**
     * A match answer holds one entry an option, in the options' order: the option id then the values chosen for it
     * (joined by ","), or "null" when none. Returns {right pairs, wrong pairs, unanswered pairs}.
     */
    private static int[] matchPairs(JSONObject question, JSONArray chosen, JSONArray key) throws JSONException {
        JSONArray options = question.getJSONArray("options");
        int[] pairs = new int[3];
        for (int i = 0; i < chosen.length(); i++) {
            String optionId = i < options.length() ? options.getJSONObject(i).getString("optionId") : "";
            String value = chosen.getString(i).startsWith(optionId) ? chosen.getString(i).substring(optionId.length()) : chosen.getString(i);
            String expected = i < key.length() && key.getString(i).startsWith(optionId) ? key.getString(i).substring(optionId.length()) : "";
            if (value.equals("null") || value.isEmpty()) {
                pairs[2]++;
            } else if (new HashSet<>(java.util.Arrays.asList(value.split(","))).equals(new HashSet<>(java.util.Arrays.asList(expected.split(","))))) {
                pairs[0]++;
            } else {
                pairs[1]++;
            }
        }
        return pairs;
    }

    /** Numbers compare as numbers (within answerRange when the question has one), other text ignoring case. */
    private static boolean numberMatches(JSONObject question, String answer, String key) throws JSONException {
        try {
            double value = Double.parseDouble(answer.trim());
            if (value == Double.parseDouble(key.trim())) {
                return true;
            }
            JSONObject range = question.optJSONObject("answerRange");
            return range != null && value >= range.getDouble("min") && value <= range.getDouble("max");
        } catch (NumberFormatException e) {
            return answer.trim().equalsIgnoreCase(key.trim());
        }
    }

    /**
     * Each learner's attempt that counts in a report (for liveReport their live attempt, for practiceReport their
     * latest), graded, ranked by marks (equal marks share a rank): {userId, fname, marksObtained, rank}.
     */
    private static List<JSONObject> ranking(Backend backend, JSONObject test, String kind) throws JSONException {
        Map<String, JSONObject> counted = new LinkedHashMap<>();
        for (JSONObject attempt : newestFirst(attempts(backend, null, test.getString("_id")))) {
            if (kind.equals(attempt.optString("reportType")) && !counted.containsKey(attempt.getString("userId"))
                    && !grade(test, attempt).getBoolean("pending")) {
                counted.put(attempt.getString("userId"), attempt);
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject attempt : counted.values()) {
            JSONObject user = Backend.find(backend.data().getJSONArray("users"), "_id", attempt.getString("userId"));
            rows.add(new JSONObject().put("userId", attempt.getString("userId"))
                    .put("fname", user != null ? user.getString("fname") : attempt.optString("fname"))
                    .put("marksObtained", grade(test, attempt).getDouble("marksObtained")));
        }
        Collections.sort(rows, (a, b) -> Double.compare(b.optDouble("marksObtained"), a.optDouble("marksObtained")));
        for (int i = 0; i < rows.size(); i++) {
            boolean tie = i > 0 && rows.get(i).getDouble("marksObtained") == rows.get(i - 1).getDouble("marksObtained");
            rows.get(i).put("rank", tie ? rows.get(i - 1).getInt("rank") : i + 1);
        }
        return rows;
    }

    // Data helpers

    private static JSONObject testJson(Backend backend, JSONObject user, JSONObject test) throws JSONException {
        return new JSONObject().put("_id", test.getString("_id"))
                .put("attempted", user != null && !attempts(backend, user.getString("_id"), test.getString("_id")).isEmpty())
                .put("galridex:resource", new JSONObject(resource(test).toString()));
    }

    /** A course test is for the course's learners only, a test of the store's for those who have it. */
    private static Backend.Reply refuse(Backend backend, JSONObject user, JSONObject test) throws JSONException {
        if (!owns(backend, user, test)) {
            return Backend.status(403, title(test) + " is not in your library");
        }
        if (test.optString("courseId").isEmpty()) {
            return null;
        }
        JSONObject course = Backend.find(backend.data().getJSONArray("assessmentCourses"), "_id", test.getString("courseId"));
        if (course == null && Courses.enrolment(backend, user.getString("_id"), test.getString("courseId")) != null) {
            return null;
        }
        if (course == null || !strings(course.getJSONArray("enrolled")).contains(user.getString("_id"))) {
            return Backend.status(403, "You are not enrolled in " + (course == null ? "this course" : course.getString("title")));
        }
        return null;
    }

    private static JSONObject test(Backend backend, String id) throws JSONException {
        return Backend.find(backend.data().getJSONArray("assessmentTests"), "_id", id);
    }

    private static List<JSONObject> standaloneTests(Backend backend, JSONObject user) throws JSONException {
        List<JSONObject> tests = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("assessmentTests");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optBoolean("standalone") && owns(backend, user, all.getJSONObject(i))) {
                tests.add(all.getJSONObject(i));
            }
        }
        return tests;
    }

    /** The organisation's own tests are every user's; a store's test is the user's once added to the library or bought. */
    private static boolean owns(Backend backend, JSONObject user, JSONObject test) throws JSONException {
        String id = test.getString("_id");
        return Backend.find(backend.data().getJSONArray("storeAssessments"), "_id", id) == null
                || Store.inLibrary(backend, user.getString("_id"), "assessments", id)
                || Payments.bought(backend, user.getString("_id"), id);
    }

    private static JSONObject resource(JSONObject test) {
        return test.optJSONObject("galridex:resource");
    }

    private static String title(JSONObject test) throws JSONException {
        return resource(test).getString("galridex:title");
    }

    private static boolean isLive(JSONObject test) {
        String type = resource(test).optString("galridex:type");
        return type.equals("live") || type.equals("livetest");
    }

    /** A live test's window ends at galridex:endTime, else its time limit after its start. */
    private static long endTime(JSONObject resource) {
        return resource.has("galridex:endTime") ? resource.optLong("galridex:endTime")
                : resource.optLong("galridex:startTime") + resource.optLong("galridex:totaltime") * 60000;
    }

    /** Chapter name to its objectives, in the test's order. */
    private static Map<String, List<String>> chapters(JSONObject test) throws JSONException {
        Map<String, List<String>> chapters = new LinkedHashMap<>();
        JSONObject holder = resource(test).optJSONObject("galridex:chapters");
        if (holder == null) {
            return chapters;
        }
        Object list = holder.get("galridex:chapter");
        JSONArray array = list instanceof JSONArray ? (JSONArray) list : new JSONArray().put(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject chapter = array.getJSONObject(i);
            Object objectives = chapter.getJSONObject("galridex:objectives").get("galridex:objective");
            List<String> names = new ArrayList<>();
            if (objectives instanceof JSONArray) {
                for (int j = 0; j < ((JSONArray) objectives).length(); j++) {
                    names.add(((JSONArray) objectives).getString(j).trim());
                }
            } else {
                names.add(objectives.toString().trim());
            }
            chapters.put(chapter.getString("galridex:chapter-name"), names);
        }
        return chapters;
    }

    /** The questions with groups opened into their sub-questions (each given its group's id), in order. */
    private static List<JSONObject> flatQuestions(JSONObject test) throws JSONException {
        List<JSONObject> questions = new ArrayList<>();
        JSONArray all = resource(test).getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < all.length(); i++) {
            JSONObject question = all.getJSONObject(i);
            if (question.optBoolean("questiongroup")) {
                JSONArray subQuestions = question.getJSONArray("question");
                for (int j = 0; j < subQuestions.length(); j++) {
                    questions.add(new JSONObject(subQuestions.getJSONObject(j).toString()).put("groupId", question.getString("groupId")));
                }
            } else {
                questions.add(question);
            }
        }
        return questions;
    }

    /** Question id to its key, the key's option being a list, an object with "option" or one string. */
    private static JSONObject answerKeys(JSONObject test) throws JSONException {
        JSONObject keys = new JSONObject();
        JSONArray answers = resource(test).getJSONObject("galridex:answers").getJSONArray("answer");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            Object option = answer.getJSONObject("correctOptions").get("option");
            keys.put(answer.getString("questionId"), option instanceof JSONArray ? option
                    : new JSONArray().put(option instanceof JSONObject ? ((JSONObject) option).getString("option") : option.toString()));
        }
        return keys;
    }

    /** The submitted attempts of a user (null: anyone) at a test (null: any test). */
    private static List<JSONObject> attempts(Backend backend, String userId, String assessmentId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("assessmentAttempts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject attempt = all.getJSONObject(i);
            if ((userId == null || attempt.getString("userId").equals(userId))
                    && (assessmentId == null || attempt.getString("assessmentId").equals(assessmentId))) {
                found.add(attempt);
            }
        }
        return found;
    }

    /** The grade of the user's latest graded attempt at a test, or null. */
    private static JSONObject latestGraded(Backend backend, String userId, JSONObject test) throws JSONException {
        for (JSONObject attempt : newestFirst(attempts(backend, userId, test.getString("_id")))) {
            JSONObject grade = grade(test, attempt);
            if (!grade.getBoolean("pending")) {
                return grade;
            }
        }
        return null;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> attempts) {
        List<JSONObject> sorted = new ArrayList<>(attempts);
        Collections.sort(sorted, (a, b) -> Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
        return sorted;
    }

    private static JSONObject progress(Backend backend, String userId, String assessmentId) throws JSONException {
        JSONArray all = backend.data().getJSONArray("assessmentProgress");
        for (int i = 0; i < all.length(); i++) {
            JSONObject progress = all.getJSONObject(i);
            if (progress.getString("userId").equals(userId) && progress.getString("assessmentId").equals(assessmentId)) {
                return progress;
            }
        }
        return null;
    }

    /** The user's question bookmarks, newest first. */
    private static List<JSONObject> userBookmarks(Backend backend, String userId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("questionBookmarks");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("userId").equals(userId)) {
                mine.add(all.getJSONObject(i));
            }
        }
        Collections.sort(mine, (a, b) -> b.optJSONObject("createdDate").optString("$date")
                .compareTo(a.optJSONObject("createdDate").optString("$date")));
        return mine;
    }

    private static JSONArray page(List<JSONObject> items, Backend.Request request) {
        int skip = number(request.param("skip"), 0);
        int limit = number(request.param("limit"), items.size());
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Set<String> strings(JSONArray array) throws JSONException {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i).trim());
        }
        return set;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static void remove(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == item) {
                array.remove(i);
                return;
            }
        }
    }
}
