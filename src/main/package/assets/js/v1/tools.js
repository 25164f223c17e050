// Shared page script, served plain and checked by its md5 (encrypt_exclude_list).
var sdd_tools = {round: function (x, n) { return Math.round(x * Math.pow(10, n)) / Math.pow(10, n); }};
