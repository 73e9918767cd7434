/* Marks every occurrence of a term, in any case, in the page's text. AirStickiesApp joins these
   lines without line breaks: block comments only, and every statement ended. */
var uiWebview_SearchResultCount = 0;
function uiWebview_HighlightAllOccurencesOfStringForElement(element, keyword) {
    if (element.nodeType == 3) {
        var index = element.nodeValue.toLowerCase().indexOf(keyword);
        if (index < 0) {
            return;
        }
        var match = element.splitText(index);
        var rest = match.splitText(keyword.length);
        var span = document.createElement("span");
        span.className = "uiWebview_Highlight";
        span.style.backgroundColor = "yellow";
        match.parentNode.replaceChild(span, match);
        span.appendChild(match);
        uiWebview_SearchResultCount++;
        uiWebview_HighlightAllOccurencesOfStringForElement(rest, keyword);
    } else if (element.nodeType == 1 && element.nodeName != "SCRIPT" && element.className != "uiWebview_Highlight") {
        for (var i = element.childNodes.length - 1; i >= 0; i--) {
            uiWebview_HighlightAllOccurencesOfStringForElement(element.childNodes[i], keyword);
        }
    }
}
function uiWebview_HighlightAllOccurencesOfString(keyword) {
    uiWebview_SearchResultCount = 0;
    if (keyword) {
        uiWebview_HighlightAllOccurencesOfStringForElement(document.body, keyword.toLowerCase());
    }
    return uiWebview_SearchResultCount;
}
