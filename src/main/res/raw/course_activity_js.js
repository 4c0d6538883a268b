// Script of the course article page (WebviewActivity). The activity calls the reader-setting functions below
// through "javascript:" URLs; a form's Submit button sends the answers to the JsInterface bridge.

function replaceBodyClass(prefixes, value) {
    var classes = document.body.className.split(/\s+/).filter(function (name) {
        return name && !prefixes.some(function (prefix) { return name === prefix || name.indexOf(prefix + "-") === 0; });
    });
    classes.push(value);
    document.body.className = classes.join(" ");
}

// size: the font size in px, e.g. "16"
function updateFontSize(size) {
    document.body.style.fontSize = size + "px";
}

// theme: "white", "night" or "sepia"
function changeTheme(theme) {
    replaceBodyClass(["white", "night", "sepia"], theme);
}

// lineHeight: "line-height-small", "line-height-medium" or "line-height-large"
function changeLineHeight(lineHeight) {
    replaceBodyClass(["line-height"], lineHeight);
}

// alignment: "justify-left", "justify-center" or "justify"
function changeTextAlignment(alignment) {
    replaceBodyClass(["justify"], alignment);
}

// The form's fields as {name: value}; checkboxes with one name give a list.
function collectFormData(form) {
    var data = {};
    $(form).find("input, select, textarea").each(function () {
        var field = this;
        var name = field.name || field.id;
        if (!name || field.type === "button" || field.type === "submit") return;
        if ((field.type === "radio" || field.type === "checkbox") && !field.checked) return;
        var value = $(field).val();
        if (field.type === "checkbox") {
            data[name] = (data[name] || []).concat([value]);
        } else {
            data[name] = value;
        }
    });
    return data;
}

$(function () {
    $("#submitBtn").on("click", function (event) {
        event.preventDefault();
        var data = JSON.stringify(collectFormData($(this).closest("form")));
        if (window.JsInterface) JsInterface.submitFormData(data, String($(this).data("id")));
        if (window.FormJsInterface) FormJsInterface.onSubmit();
    });
});
