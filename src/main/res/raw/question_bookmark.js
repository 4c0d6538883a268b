// Script of a bookmarked-question card (QuestionBookmarkFragment). A tap anywhere on the card reaches the
// card's own onclick, bookmark.performClick(), which opens the question; links inside the question text are
// kept from leaving the card.
$(function () {
    $(".question_text").on("click", "a", function (event) {
        event.preventDefault();
    });
});
