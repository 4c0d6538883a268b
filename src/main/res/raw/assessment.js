// Script of one question page of the test player (AssessmentPagerAdapter.QuestionFragment). The page holds
// #question_text (data-id, data-type, data-number), #option_text (class "disable" when the question is
// locked) with the options, and in review mode img#bookmark. Answers go to the "TestJsInterface" bridge.

function questionInfo() {
    var question = $("#question_text");
    return {
        id: String(question.attr("data-id")),
        type: String(question.attr("data-type")),
        position: String(question.attr("data-number"))
    };
}

function isLocked() {
    return $("#option_text").hasClass("disable");
}

function saveAnswer(answers) {
    var q = questionInfo();
    TestJsInterface.updateUserSelectedOptions(q.position, q.id, q.type, answers.length > 0 ? JSON.stringify(answers) : "");
}

// A changed answer that is not saved yet: the save button comes on and the player is told.
function answerChanged() {
    $(".match-ok-button").prop("disabled", false);
    TestJsInterface.updateUserAnswerFlag("true");
}

// Answers of the typed and matched questions, in the form the player stores them.
function typedAnswers() {
    var q = questionInfo();
    var answers = [];
    if (q.type === "match") {
        // One entry per option: the option id followed by the chosen values, or by "null" when none is chosen.
        $("#option_text .option[data-id]").each(function () {
            var chosen = $(this).find("select").val() || [];
            answers.push($(this).attr("data-id") + (chosen.length > 0 ? chosen.join(",") : "null"));
        });
    } else if (q.type === "numerical") {
        var value = $.trim($("#option_text input[type=text]").val() || "");
        if (value.length > 0) answers.push(value);
    } else if (q.type === "subjective") {
        var text = $.trim($("#option_text textarea").val() || "");
        if (text.length > 0) answers.push(text);
    }
    return answers;
}

$(function () {
    var q = questionInfo();

    // Objective: one option at a time, a second tap clears it. Multichoice: each tap toggles an option.
    $("#option_text").on("click", ".option[data-id]", function () {
        if (isLocked() || (q.type !== "objective" && q.type !== "multichoice")) return;
        var option = $(this);
        var select = !option.hasClass("checked");
        if (q.type === "objective") {
            $("#option_text .option").removeClass("checked").find(".option-count").removeClass("bg-green");
        }
        option.toggleClass("checked", select).find(".option-count").toggleClass("bg-green", select);
        var answers = [];
        $("#option_text .option.checked").each(function () {
            answers.push(String($(this).attr("data-id")));
        });
        saveAnswer(answers);
    });

    $("#option_text").on("change input", "select, input[type=text], textarea", function () {
        if (!isLocked()) answerChanged();
    });

    $("#option_text").on("click", ".match-ok-button", function () {
        if (isLocked()) return;
        saveAnswer(typedAnswers());
        $(this).prop("disabled", true);
    });

    $("#option_text").on("click", ".upload-button", function () {
        if (isLocked()) return;
        var answers = typedAnswers();
        TestJsInterface.uploadSubjectiveQuizAnswerFile(q.position, q.id, q.type, answers.length > 0 ? JSON.stringify(answers) : "");
    });

    $("#option_text").on("click", ".remove-button", function () {
        if (!isLocked()) TestJsInterface.removeSubjectiveQuizAnswerFile(q.id);
    });

    // The player's bookmark calls take the question's position in the test.
    $("#bookmark").on("click", function () {
        var bookmark = $(this);
        if (bookmark.hasClass("bookmarked")) {
            TestJsInterface.deleteBookMarkedQuestion(q.position);
            bookmark.removeClass("bookmarked").addClass("bookmark");
        } else {
            TestJsInterface.bookMarkQuestion(q.position);
            bookmark.removeClass("bookmark").addClass("bookmarked");
        }
    });

    $("body").on("click", "img:not(#bookmark)", function (event) {
        event.stopPropagation();
        TestJsInterface.openImageZoomer($(this).attr("src") || "");
    });

    $("body").on("click", "table", function (event) {
        event.stopPropagation();
        TestJsInterface.openTableZoomer(this.outerHTML);
    });
});
