/*
 * Script of the game pages (QuizzActivity, FindDiffActivity, QuestionPhotoActivity,
 * QuizzActivityForLouvigne) and of the score page (ScoreActivity). The pages are built in Java;
 * a checkbox id is the question index followed by the suggestion index. Games talk to the app
 * through the "MyGame" bridge, the score page through "MyScore".
 */

function byId(id) {
	return document.getElementById(id);
}

function setText(id, text) {
	if (byId(id)) {
		byId(id).textContent = text;
	}
}

/* A question is closed once its boxes are disabled: scored earlier (shaded) or answered now. */
function isClosed(i) {
	return byId('' + i + 0).disabled;
}

function allClosed(type) {
	for (var i = 0; i < MyGame.getNumberQuestions(type); i++) {
		if (!isClosed(i)) {
			return false;
		}
	}
	return true;
}

function showWayOn() {
	if (byId('previous_next')) {
		byId('previous_next').style.display = 'block';
	}
}

/* Runs once the page is parsed: title and score in the header; the way on when nothing is left to answer. */
function init(type) {
	setText('title', MyGame.getTitlePage());
	setText('score', MyGame.getScore(type));
	if (allClosed(type)) {
		showWayOn();
	}
}

/* Leaves one box checked in question i: other1 and other2 are the ids of its other boxes. */
function performCheckbox(other1, other2, type, i, j) {
	var box = byId('' + i + j);
	if (other1 != box.id) {
		byId(other1).checked = false;
	}
	if (other2 != box.id) {
		byId(other2).checked = false;
	}
	if (box.checked && MyGame.isSiteDirectlyAnswerGame()) {
		answer(type, i, j);
		closeQuestion(type, i);
		setText('score', MyGame.getScore(type));
		if (allClosed(type)) {
			setText('message', MyGame.getStringGameFinished());
			showWayOn();
		}
	}
}

/* Scores question i answered with suggestion j (-1: none), marks the right and the wrong
 * suggestion and shows the explanation with the solution image. */
function answer(type, i, j) {
	var right = MyGame.getAnswer(type, i);
	MyGame.updateScore(type, j == right ? '1' : '0', i);
	for (var k = 0; k < MyGame.getNumberAnswers(type, i); k++) {
		var suggestion = byId('suggestion_' + i + k);
		suggestion.className = suggestion.className.split(' ')[0] + (k == right ? ' right' : k == j ? ' wrong' : '');
	}
	var message = byId('answerMessage_' + i);
	if (!message) {
		message = document.createElement('div');
		message.id = 'answerMessage_' + i;
		byId(i).parentNode.insertBefore(message, byId(i).nextSibling);
	}
	message.className = 'explanation ' + (j == right ? 'right' : 'wrong');
	message.innerHTML = '';
	var image = document.createElement('img');
	image.src = 'images/' + MyGame.getImageSolution(type, i);
	message.appendChild(image);
	var text = document.createElement('p');
	text.textContent = MyGame.getExplanation(type, i, 0);
	message.appendChild(text);
}

function closeQuestion(type, i) {
	for (var k = 0; k < MyGame.getNumberAnswers(type, i); k++) {
		byId('' + i + k).disabled = true;
	}
	byId(i).className = 'bloc_shade';
}

/* Scores every open question with its checked box (none checked scores 0). */
function validate(type) {
	for (var i = 0; i < MyGame.getNumberQuestions(type); i++) {
		if (isClosed(i)) {
			continue;
		}
		var checked = -1;
		for (var k = 0; k < MyGame.getNumberAnswers(type, i); k++) {
			if (byId('' + i + k).checked) {
				checked = k;
			}
		}
		answer(type, i, checked);
		closeQuestion(type, i);
	}
	byId('validate').style.display = 'none';
	setText('message', MyGame.getStringGameFinished());
	setText('score', MyGame.getScore(type));
	showWayOn();
}

function previous() {
	MyGame.previous();
}

function next() {
	MyGame.next();
}

/* QuizzActivityForLouvigne: every box answers at once; the question stays open. */
function answerDirectlyLouvigne(i, j) {
	i = parseInt(i, 10);
	j = parseInt(j, 10);
	for (var k = 0; k < MyGame.getNumberAnswers('quizz', i); k++) {
		if (k != j) {
			byId('' + i + k).checked = false;
		}
	}
	byId('' + i + j).checked = true;
	answer('quizz', i, j);
}

/* Score page */
function setScore(total, count) {
	setText('score', total + ' / ' + count);
}

function resetScores() {
	MyScore.resetScores();
}
