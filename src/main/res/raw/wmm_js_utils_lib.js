/*
 * The label (its text, or the value of a field) and the type (its tag name) of a tapped page
 * element.
 */
function getWmmProps(el) {
    return {label: (el.textContent || el.value || '').trim(), type: el.tagName.toLowerCase()};
}
