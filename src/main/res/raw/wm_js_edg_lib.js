/*
 * Element description generator. It describes a page element so that the element finder can find
 * it again: {"selector": CSS path}, a path from the nearest ancestor with an id (or from the body)
 * through each element's tag and place among its siblings, the place written without parentheses
 * (":first-child + * + div" for a third child) so that a targeting expression's ELEMENT_...(...) call
 * reads the description whole. It comes after jQuery, whose globals it gives back to the page,
 * keeping this copy as mtjQuery.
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
            var tag = el.tagName.toLowerCase(), place = mtjQuery(el).index();
            parts.unshift(place ? ':first-child' + new Array(place).join(' + *') + ' + ' + tag : tag + ':first-child');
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
