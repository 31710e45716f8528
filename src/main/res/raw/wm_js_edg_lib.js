/*
 * Element description generator. It describes a page element so that the element finder can find
 * it again: {"selector": CSS path}, a path from the nearest ancestor with an id (or from the body)
 * through each element's tag and place among its siblings. It comes after jQuery, whose globals it
 * gives back to the page, keeping this copy as mtjQuery.
 */
window.mtjQuery = jQuery.noConflict(true);
(function (internals) {
    function path(el) {
        var parts = [];
        for (; el && el.nodeType === 1 && el !== document.body; el = el.parentNode) {
            if (el.id) {
                parts.unshift('#' + mtjQuery.escapeSelector(el.id));
                return parts.join(' > ');
            }
            parts.unshift(el.tagName.toLowerCase() + ':nth-child(' + (mtjQuery(el).index() + 1) + ')');
        }
        parts.unshift('body');
        return parts.join(' > ');
    }

    internals.elementDescriptionGenerator = {
        generateIdentifySettings: function (el) {
            return JSON.stringify({selector: path(el)});
        }
    };
})(window._walkmeInternals = window._walkmeInternals || {});
